package v8

// Marker on the contract annotation classes (contract/)
annotation class f_2
