/*
 * Declares an empty class with no fields, methods or constructors.
 */
package ib.frame.logger;

public class IBLoggerFactory {
}
