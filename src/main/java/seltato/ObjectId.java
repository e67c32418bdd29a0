/*
 * Holds an object number paired with a generation number, both public.
 */
package seltato;

public class ObjectId
{

public int objectNumber;
public int generation;


public ObjectId (int objNr, int gen)
{
	objectNumber = objNr;
	generation = gen;
}

}
