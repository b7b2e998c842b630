/*
 * Declares a one-method contract that maps one string to another.
 */
package merchant.convert;

public abstract interface TextConverter
{
  public abstract String transform(String text);
}
