int gpio_init(void);
