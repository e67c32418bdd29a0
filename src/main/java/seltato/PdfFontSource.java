package seltato;

public interface PdfFontSource 
   {
	// a marker interface;
  }
