#include "gpio.h"
#include "gpio_config.h"

void gpio_init(void) {}
