void led_toggle(void) {}
