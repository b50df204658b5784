/**
 * Gives an implementing object an int value and a text label.
 */
public interface Described {
   int getValue();

   String getLabel();
}
