package it.soltaria.mobile.dike.etbrowser.servlets;

import android.content.Context;

import java.io.File;

/**
 * @brief Main Interface for executing servlet
 */

public interface ServletExeutor {

    /**
     * Parses the JNLP file and starts the signing flow from it.
     */
    void initWithJNLP( File jnlpFile , Context ctx );

    /**
     * True when the file parses as JNLP.
     */
    boolean isJNLP( File inputFile);

}
