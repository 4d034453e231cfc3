package com.ralnevio.documentreader.api.helpers;

import com.ralnevio.documentreader.api.results.DocumentReaderResults;

public class DocumentReaderHelper {

    /**
     * @return the type of the first document type in the results (2 is a passport), or 0 when
     * there is none
     */
    public static int getDocumentType(DocumentReaderResults results) {
        if (results == null || results.documentType == null || results.documentType.isEmpty()) {
            return 0;
        }
        return results.documentType.get(0).type;
    }
}
