int gpio_init(void) { return 0; }
