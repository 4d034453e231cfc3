/*
 * Builds one DocumentReaderResults from the core's raw JSON. parseRawResults copies the four
 * top-level counters, then walks the container list in order and hands each container object to
 * addContainer. addContainer merges every part it finds into that same results object, and
 * addPosition handles each of the three position lists. Because the merge follows container order,
 * a later container can replace an earlier one's single-valued parts but only extends the
 * list-valued ones.
 */
package com.ralnevio.documentreader.api.parser;

import com.ralnevio.documentreader.api.results.DocumentReaderBarcodeResult;
import com.ralnevio.documentreader.api.results.DocumentReaderDocumentType;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicResult;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderResultsStatus;
import com.ralnevio.documentreader.api.results.DocumentReaderTextResult;
import com.ralnevio.documentreader.api.results.ElementPosition;
import com.ralnevio.documentreader.api.results.ImageQualityGroup;
import com.ralnevio.documentreader.api.results.VDSNCData;
import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityResult;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the core's raw results, which have this form:
 * <pre>
 * {"ProcessingFinished":n, "MorePagesAvailable":n, "RfidResult":n, "elapsedTime":n,
 *  "ContainerList":{"List":[container, ...]}}
 * </pre>
 * Each container holds one part, under the key that DocumentReaderResults.toJson uses for that
 * part, and the part's own JSON as its fromJson reads it: "GraphicResult", "TextResult",
 * "RfidSessionData", "AuthenticityResult", "BarcodeResult", "VdsncData", "ResultStatus", and one
 * element of a list for "DocumentPosition", "BarcodePosition", "MrzPosition", "ImageQuality" and
 * "DocumentType". Fields and list elements from several containers add up; of the other parts the
 * last container's is kept. A missing top-level value keeps the default of DocumentReaderResults.
 */
public class DocReaderResultsJsonParser {

    public static DocumentReaderResults parseRawResults(JSONObject json) {
        DocumentReaderResults results = new DocumentReaderResults();
        // Each optInt falls back to the value the new results object already holds, so a missing
        // or non-numeric key keeps that default instead of forcing 0.
        results.processingFinishedStatus = json.optInt("ProcessingFinished", results.processingFinishedStatus);
        results.morePagesAvailable = json.optInt("MorePagesAvailable", results.morePagesAvailable);
        results.rfidResult = json.optInt("RfidResult", results.rfidResult);
        results.elapsedTime = json.optInt("elapsedTime", results.elapsedTime);

        // optJSONObject and optJSONArray return null for a missing key or a value of another type.
        // A response without ContainerList, or whose List is not an array, therefore gives results
        // that hold only the top-level values.
        JSONObject containerList = json.optJSONObject("ContainerList");
        JSONArray list = containerList == null ? null : containerList.optJSONArray("List");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // An element that is not a JSON object comes back as null and is skipped, and the
                // loop goes on to the next one.
                JSONObject container = list.optJSONObject(i);
                if (container != null) {
                    addContainer(results, container);
                }
            }
        }
        return results;
    }

    /**
     * Each part's fromJson returns null when its key is absent, so a container may carry any
     * subset of parts and only the parts present change results.
     */
    private static void addContainer(DocumentReaderResults results, JSONObject container) {
        DocumentReaderGraphicResult graphicResult = DocumentReaderGraphicResult.fromJson(container.optJSONObject("GraphicResult"));
        if (graphicResult != null) {
            // The first graphic result is kept as the object itself, and later ones only add their
            // fields to its list. For example, containers with 2 and then 3 graphic fields give
            // one graphicResult whose list holds all 5, with the first container's fields first.
            if (results.graphicResult == null) {
                results.graphicResult = graphicResult;
            } else {
                results.graphicResult.fields.addAll(graphicResult.fields);
            }
        }

        DocumentReaderTextResult textResult = DocumentReaderTextResult.fromJson(container.optJSONObject("TextResult"));
        if (textResult != null) {
            // Same merge as for the graphic result: later text fields are appended to the list of
            // the first text result, in container order.
            if (results.textResult == null) {
                results.textResult = textResult;
            } else {
                results.textResult.fields.addAll(textResult.fields);
            }
        }

        // Each container adds at most one element to each position list, so each list holds its
        // positions in container order.
        addPosition(results.documentPosition, container, "DocumentPosition");
        addPosition(results.barcodePosition, container, "BarcodePosition");
        addPosition(results.mrzPosition, container, "MrzPosition");

        ImageQualityGroup imageQuality = ImageQualityGroup.fromJson(container.optJSONObject("ImageQuality"));
        if (imageQuality != null) {
            results.imageQuality.add(imageQuality);
        }

        DocumentReaderDocumentType documentType = DocumentReaderDocumentType.fromJson(container.optJSONObject("DocumentType"));
        if (documentType != null) {
            results.documentType.add(documentType);
        }

        // For these single-valued parts, a later container's value overwrites an earlier one, and
        // a container without the key leaves the earlier value in place.
        RFIDSessionData rfidSessionData = RFIDSessionData.fromJson(container.optJSONObject("RfidSessionData"));
        if (rfidSessionData != null) {
            results.rfidSessionData = rfidSessionData;
        }

        DocumentReaderAuthenticityResult authenticityResult = DocumentReaderAuthenticityResult.fromJson(container.optJSONObject("AuthenticityResult"));
        if (authenticityResult != null) {
            results.authenticityResult = authenticityResult;
        }

        DocumentReaderBarcodeResult barcodeResult = DocumentReaderBarcodeResult.fromJson(container.optJSONObject("BarcodeResult"));
        if (barcodeResult != null) {
            results.barcodeResult = barcodeResult;
        }

        VDSNCData vdsncData = VDSNCData.fromJson(container.optJSONObject("VdsncData"));
        if (vdsncData != null) {
            results.vdsncData = vdsncData;
        }

        // The check comes before fromJson because DocumentReaderResultsStatus.fromJson never
        // returns null. Calling it for every container would replace a status read from an earlier
        // container with a fresh not-done status whenever a later container lacks ResultStatus.
        JSONObject status = container.optJSONObject("ResultStatus");
        if (status != null) {
            results.status = DocumentReaderResultsStatus.fromJson(status);
        }
    }

    /**
     * Shared by the three position keys; positions is the results list, and it is extended in
     * place.
     */
    private static void addPosition(List<ElementPosition> positions, JSONObject container, String key) {
        ElementPosition position = ElementPosition.fromJson(container.optJSONObject(key));
        if (position != null) {
            positions.add(position);
        }
    }
}
