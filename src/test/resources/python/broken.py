def validate(project):
    return project.config("GPIO_PIN_COUNT").value() + missing_name
