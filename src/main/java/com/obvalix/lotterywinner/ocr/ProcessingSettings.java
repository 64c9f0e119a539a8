/*
 * Holds an export format, defaulting to pdfSearchable, and renders it as URL query parameters with
 * a fixed English language.
 */
package com.obvalix.lotterywinner.ocr;

public class ProcessingSettings {

    public enum OutputFormat
    {
        txt,
        rtf,
        docx,
        xlsx,
        pptx,
        pdfSearchable,
        pdfTextAndImages,
        xml
    }

    private OutputFormat outputFormat = OutputFormat.pdfSearchable;

	public String AsUrlParams() {
        // The enum constant's name is used verbatim, e.g. exportFormat=pdfSearchable.
        return "language=English&exportFormat=" + this.outputFormat.toString();
    }

    public void setOutputFormat(OutputFormat format)
    {
    	this.outputFormat = format;
    }

    public OutputFormat getOutputFormat()
    {
    	return this.outputFormat;
    }

}
