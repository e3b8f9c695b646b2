// Stand-in for the platform: options of the SQL formatter.
package kd.bos.ksql.formater;

public class FormatOptions {
}
