/*
 * Image exception for input the code does not handle; it carries no message.
 */
package seltato;

public class UnsupportedImageException extends ImageException
{
}
