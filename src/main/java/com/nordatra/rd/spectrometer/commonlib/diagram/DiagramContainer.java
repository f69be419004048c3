package com.nordatra.rd.spectrometer.commonlib.diagram;

/**
 * Receives page turns from the views it holds, e.g. a horizontal fling on a diagram.
 */
public interface DiagramContainer {

    /** Shows the previous page. */
    void prePage();

    /** Shows the next page. */
    void nextPage();
}
