// Stand-in for the salary-and-tax platform's constants.
package kd.sit.sitbp.common.constants;

public class SITConstants {
    /** The database route of the tax apps; the stand-in has one database. */
    public static final String SIT_ROUETE = "sit";
}
