package contract

// Marker on the contract() function (Contract.kt), as the stdlib's InlineOnly marks its own
annotation class InlineOnly
