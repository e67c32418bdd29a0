/*
 * Callback type whose single method takes no arguments and returns nothing.
 */
package seltato;

public interface CompletionListener
{
   public void onComplete();
}
