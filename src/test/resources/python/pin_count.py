# Checks the GPIO pin count: a warning above 16 pins, an error above 32.
from com.pelnelio.ss.framework.uc.internal.api.python.validator import PyQuickFix

def validate(project):
    pins = project.config("GPIO_PIN_COUNT")
    count = int(pins.value())
    if count > 16:
        project.warning("%d pins need the second port" % count, pins, "Ports have 16 pins each.", None)
    if count > 32:
        project.error("%d pins is out of range" % count, pins, "The device has 32 pins.", PyQuickFix(["16", "32"], {"GPIO_PORT_COUNT": ["2"]}))
