void gpio_init(void);
