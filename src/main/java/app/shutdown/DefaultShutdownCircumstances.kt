package app.shutdown

// Default shutdown circumstances without any data of their own
class DefaultShutdownCircumstances : BusEvent()
