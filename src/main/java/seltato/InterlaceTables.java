/*
 * Per-pass start, step and block-size tables for interlaced image decoding, each with eight
 * entries indexed by pass; pass 0 starts at zero with step one.
 */
package seltato;

public interface InterlaceTables
{
     int[] passYStart = new int[] { 0, 0, 0, 4, 0, 2, 0, 1 };
     int[] passXStart = new int[] { 0, 0, 4, 0, 2, 0, 1, 0 };
     int[] passYStep = new int[] { 1, 8, 8, 8, 4, 4, 2, 2 };
     int[] passXStep = new int[] { 1, 8, 8, 4, 4, 2, 2, 1 };
     int[] passHeight = new int[] { 1, 8, 8, 4, 4, 2, 2, 1 };
     int[] passWidth = new int[] { 1, 8, 4, 4, 2, 2, 1, 1 };
}
