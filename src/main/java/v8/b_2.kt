package v8

// Marker on the declarations of the contract builder DSL (contract/)
annotation class b_2
