package app.torvimex.desktop

// Signals that the account is at its device limit; carries the limit state.
class DeviceLimitException(val state: DeviceLimitState) : Exception("device_limit")
