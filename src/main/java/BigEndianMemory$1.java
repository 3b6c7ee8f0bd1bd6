/**
 * Empty package-private class; it declares no fields, methods or explicit constructors.
 */
class BigEndianMemory$1 {
}
