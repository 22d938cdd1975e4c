# Checks the GPIO pin count with the validation library pin_count.
from pin_count import validate
