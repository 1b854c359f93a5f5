package contract

// Marker on the declarations of the contract builder DSL (contract/)
annotation class ContractsDsl
