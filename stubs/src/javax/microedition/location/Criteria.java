/*
 * Stand-in for the JSR-179 (Location API) class: the stand-in provider takes no criteria.
 */
package javax.microedition.location;

/**
 * Empty here; the JSR-179 class has setters for accuracy, cost and power consumption.
 */
public class Criteria {
}
