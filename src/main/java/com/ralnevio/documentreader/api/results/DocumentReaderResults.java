package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityResult;
import com.ralnevio.documentreader.api.results.rfid.AccessControlProcedureType;
import com.ralnevio.documentreader.api.results.rfid.Application;
import com.ralnevio.documentreader.api.results.rfid.CertificateChain;
import com.ralnevio.documentreader.api.results.rfid.File;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;
import com.ralnevio.documentreader.api.results.rfid.SecurityObject;
import com.ralnevio.documentreader.api.results.rfid.SignerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for object returned by DocumentReader SDK methods
 *
 */
@SuppressWarnings("unused")
public class DocumentReaderResults implements Cloneable{

    /**
     * Static, so one lock is shared by every instance: lookups on different result objects wait
     * for each other, not only lookups on the same one.
     */
    private final static Object mutex = new Object();
    /**
     * Selected hologram tilt type
     */
    public int hologramTiltType = 0;
    /**
     * Service number
     */
    public int chipPage = 1;
    /**
     * Processing finished status
     */
    public int processingFinishedStatus;
    /**
     * Last page flag
     */
    public int morePagesAvailable = -1;
    /**
     * RFID reading result
     */
    public int rfidResult = 1;
    /**
     * Document graphics texts and other fields
     */
    public DocumentReaderGraphicResult graphicResult = null;
    /**
     * Document parsed texts
     */
    public DocumentReaderTextResult textResult = null;
    /**
     * Document camera position
     */
    public List<ElementPosition> documentPosition = new ArrayList<>();
    /**
     * Document barcode position
     */
    public List<ElementPosition> barcodePosition = new ArrayList<>();
    /**
     * Document MRZ position
     */
    public List<ElementPosition> mrzPosition = new ArrayList<>();
    /**
     * Picture quality estimation
     */
    public List<ImageQualityGroup> imageQuality = new ArrayList<>();
    /**
     * Document type list
     */
    public List<DocumentReaderDocumentType> documentType = new ArrayList<>();
    /**
     * JSON raw result
     */
    public String rawResult = null;
    /**
     * Document chip operations notifications
     */
    public DocumentReaderNotification documentReaderNotification = null;
    /**
     * High Resolution mode flag
     */
    public boolean highResolution;
    /**
     * RFID session result
     */
    public RFIDSessionData rfidSessionData;
    /**
     * IR Image elapsed time (ms)
     */
    public int irElapsedTime;
    /**
     * Full processing elapsed time (ms)
     */
    public int elapsedTime = 0;
    /**
     * RFID reading elapsed time (ms)
     */
    public int elapsedTimeRFID = 0;
    /**
     * ppm value of original input image.
     */
    public Integer ppmIn;
    /**
     * VDS_NC data
     */
    public VDSNCData vdsncData;
    public String videoCaptureSessionId;
    /**
     * Authenticity Check Result
     */
    public DocumentReaderAuthenticityResult authenticityResult;
    /**
     * Barcode Check Result
     */
    public DocumentReaderBarcodeResult barcodeResult;
    /**
     * Status results data
     */
    public DocumentReaderResultsStatus status;

    /**
     * Sets status at construction because toJson and getOverallResult dereference it without a
     * null check.
     */
    public DocumentReaderResults(){
        status = DocumentReaderResultsStatus.fromJson(null);
    }
    /**
     * Extracts textfield value with specified type in default locale and source type from results
     * using friendly match
     *
     * @param fieldType document text field type
     * @return field value of text field or null
     */
    public String getTextFieldValueByType(int fieldType) {
        // -1 for lcid and source type means "no filter". findByTypeAndLcid then prefers the lcid 0
        // field, and findBySource tries source types 3, 18 and 17 in that order.
        return getTextFieldValueByType(fieldType, -1, -1, false);
    }

    /**
     * Extracts requested textfield value on specified locale from documents in default locale and source type based on field type
     *
     * @param fieldType document text field types
     * @param lcid document text field languages
     * @return field value of text field or null
     */
    public String getTextFieldValueByType(int fieldType, int lcid) {
        return getTextFieldValueByType(fieldType, lcid, -1, false);
    }

    /**
     * Extracts requested textfield value from documents based on field type, locale and source type
     *
     * @param fieldType document text field type
     * @param lcid - document text field languages
     * @param sourceType - document text field source type
     * @return field value of text field or null
     */
    public String getTextFieldValueByType(int fieldType, int lcid, int sourceType) {
        return getTextFieldValueByType(fieldType, lcid, sourceType, false);
    }

    /**
     * Extracts requested textfield from documents in default locale based on field type
     *
     * @param fieldType document text field type
     * @param lcid - document text field languages
     * @param sourceType - document text field source type
     * @param useOriginal - use Original value of text field based on field types
     * @return field value of text field or null
     */
    public String getTextFieldValueByType(int fieldType, int lcid, int sourceType, boolean useOriginal) {

        // The null checks and both lookups run under the shared lock. The returned string is read
        // after the lock is released.
        synchronized (mutex) {
            if (textResult != null) {
                DocumentReaderTextField field = findByTypeAndLcid(fieldType, lcid);
                if (field != null) {
                    DocumentReaderValue val = findBySource(field, sourceType);
                    if (val != null) {
                        // useOriginal chooses originalValue over value on the same matched entry.
                        // It never changes which entry is matched.
                        return useOriginal ? val.originalValue : val.value;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Extracts requested textfield value in default locale based on field type and source type
     *
     * @param fieldType document text field type
     * @param sourceType - document text field source type
     * @return field value of text field or null
     */
    public String getTextFieldValueByTypeAndSource(int fieldType, int sourceType) {
        return getTextFieldValueByType(fieldType, -1, sourceType, false);
    }

    /**
     * Extracts requested textfield value in default locale based on field type and source type
     *
     * @param fieldType document text field type
     * @param sourceType - document text field source type
     * @param useOriginal - use Original value of text field based on field types
     * @return field value of text field or null
     */
    public String getTextFieldValueByTypeAndSource(int fieldType, int sourceType, boolean useOriginal) {
        return getTextFieldValueByType(fieldType, -1, sourceType, useOriginal);
    }

    /**
     * Extracts requested textfield from documents in default locale based on field type and source type
     *
     * @param fieldType document text field type
     * @return requested textfield or null
     */
    public DocumentReaderTextField getTextFieldByType(int fieldType) {
        return getTextFieldByType(fieldType, -1);
    }

    /**
     * Extracts requested textfield from documents in specified locale and source type based on field type
     *
     * @param fieldType document text field type
     * @param lcid - document text field languages
     * @return requested textfield or null
     */
    public DocumentReaderTextField getTextFieldByType(int fieldType, int lcid) {
        return findByTypeAndLcid(fieldType, lcid);
    }

    /**
     * Extracts requested textfield status from documents in default locale and source type based on field type
     *
     * @param fieldType document text field type
     * @return field status
     */
    public int getTextFieldStatusByType(int fieldType) {
        // Unlike the value getters, the default lcid here is 0, not -1. A field is found only if
        // one has lcid exactly 0, with no fallback to another locale.
        return getTextFieldStatusByType(fieldType, 0);
    }

    /**
     * Extracts requested textfield status from documents on specified locale and source type based on field type
     *
     * @param fieldType document text field type
     * @param lcid - document text field languages
     * @return field status
     */
    public int getTextFieldStatusByType(int fieldType, int lcid) {
        synchronized (mutex) {
            if (textResult != null) {
                DocumentReaderTextField field = findByTypeAndLcid(fieldType, lcid);
                if (field != null) {
                    return field.status;
                }
            }
            // Returned both when textResult is null and when no field matches type and lcid.
            // Callers cannot tell the two cases apart.
            return 2;
        }
    }

    /**
     *  Gets graphic field based on field type and source type
     *
     * @param fieldType document graphic field type
     * @param sourceType document graphic field source type
     * @return Graphic field based on field type and source type
     */
    public DocumentReaderGraphicField getGraphicFieldByType(int fieldType, int sourceType) {
        return getGraphicFieldByType(fieldType, sourceType, -1);
    }

    /**
     *  Gets graphic field based on field type, source type and page index
     *
     * @param fieldType document graphic field type
     * @param sourceType document graphic field source type
     * @param pageIndex document graphic field page index
     * @return Graphic field
     */
    public DocumentReaderGraphicField getGraphicFieldByType(int fieldType, int sourceType, int pageIndex) {
        return getGraphicFieldByType(fieldType, sourceType, pageIndex, 0);
    }

    /**
     *  Gets graphic field based on field type, source type, page index and light
     *
     * @param fieldType document graphic field type
     * @param sourceType document graphic field source type
     * @param pageIndex document graphic field page index
     * @param light - light desired for search
     * @return Graphic field
     */
    public DocumentReaderGraphicField getGraphicFieldByType(int fieldType, int sourceType, int pageIndex, int light) {
        // Filters are applied in order: field type, then page, then source, then light. -1 for
        // page or source and 0 for light disable that filter. The first survivor in
        // graphicResult.fields order is returned. Example: for fields [(type 201, source 4, page
        // 1), (type 201, source 4, page 0)], calling with page -1 and source 4 returns the page 1
        // entry.
        synchronized (mutex) {
            if (graphicResult != null) {
                ArrayList<DocumentReaderGraphicField> list = new ArrayList<>();
                for (DocumentReaderGraphicField field : graphicResult.fields) {
                    if (field.fieldType == fieldType) {
                        if (pageIndex == -1 || field.pageIndex == pageIndex) {
                            list.add(field);
                        }
                    }
                }
                // ListIterator.remove is used so the list can shrink while it is being walked.
                // Removing through the list itself inside a for-each would throw
                // ConcurrentModificationException.
                if (sourceType != -1) {
                    for (ListIterator<DocumentReaderGraphicField> iter = list.listIterator(); iter.hasNext(); ) {
                        DocumentReaderGraphicField field = iter.next();
                        if (field.sourceType != sourceType) {
                            iter.remove();
                        }
                    }
                }

                if (light != 0) {
                    for (ListIterator<DocumentReaderGraphicField> iter = list.listIterator(); iter.hasNext(); ) {
                        DocumentReaderGraphicField field = iter.next();
                        if(field.light!=light){
                            iter.remove();
                        }
                    }
                }

                if (list.size() > 0) {
                    // Only the first candidate is returned, so with several matches, the order of
                    // graphicResult.fields decides which one wins.
                    return list.get(0);
                }
            }
            return null;
        }
    }

    /**
     * Extracts graphic field image based on field type, source type, page index, and light
     *
     * @param fieldType document graphic field type
     * @param sourceType document graphic field source type
     * @param pageIndex document graphic field page index
     * @param light - light desired for search
     */
    public Bitmap getGraphicFieldImageByType(int fieldType, int sourceType, int pageIndex, int light) {
        // Takes the lock only inside getGraphicFieldByType. getBitmap runs after the lock is
        // released.
        DocumentReaderGraphicField field = getGraphicFieldByType(fieldType, sourceType, pageIndex, light);
        if (field != null) {
            return field.getBitmap();
        }
        return null;
    }

    /**
     * Extracts graphic field image based on field type, source type and page index
     *
     * @param fieldType document graphic field type
     * @param sourceType document graphic field source type
     * @param pageIndex document graphic field page index
     */
    public Bitmap getGraphicFieldImageByType(int fieldType, int sourceType, int pageIndex) {
        return getGraphicFieldImageByType(fieldType, sourceType, pageIndex, 0);
    }

    /**
     * Extracts graphic field image based on field type and source type
     *
     * @param fieldType document graphic field type
     * @param sourceType document graphic field source type
     */
    public Bitmap getGraphicFieldImageByType(int fieldType, int sourceType) {
        return getGraphicFieldImageByType(fieldType, sourceType, -1);
    }

    /**
     * Extracts graphic field image based on field type
     *
     * @param fieldType document graphic field type
     * @return Bitmap placed under field
     */
    public Bitmap getGraphicFieldImageByType(int fieldType) {
        return getGraphicFieldImageByType(fieldType, -1);
    }

    /**
     * Searches Image Result in any page (SUMMARY)
     *
     * @param type - type of image quality parameter
     * @return Result of image quality check
     */
    public int getQualityResult(int type) {
        // The default page in the chain is 0, not "any". Groups with another pageIndex are never
        // consulted.
        return getQualityResult(type, -1);
    }

    /**
     * Searches Image Result for specified type and feature type (SUMMARY)
     *
     * @param type - type of image quality check
     * @param featureType - feature type of image quality check
     * @return Result of image quality check
     */
    public int getQualityResult(int type, int featureType) {
        return getQualityResult(type, featureType, 0);
    }

    /**
     * Searches Image Result for specified type, feature type and page (SUMMARY)
     *
     * @param type - type of image quality check
     * @param featureType - feature type of image quality check
     * @param page - page of document
     * @return Result of image quality check
     */
    public int getQualityResult(int type, int featureType, int page) {
        synchronized (mutex) {
            // Stays 2 when there is no group for the page or no entry with the type.
            int result = 2;
            if (imageQuality != null) {
                for (ImageQualityGroup g : imageQuality) {
                    if (g != null && g.pageIndex == page) {
                        for (ImageQuality im : g.imageQualityList) {
                            if (im.type == type) {
                                // With featureType -1, a result of 0 ends the scan of the current
                                // group. A result of 1 is kept but scanning continues, and other
                                // values are ignored. Example: entries with results [1, 0] give 0,
                                // [1, 5] give 1, and [5] gives 2.
                                if (featureType == -1) {
                                    if (im.result == 0) {
                                        result = 0;
                                        // Leaves only the inner loop. Later groups with the same
                                        // pageIndex are still scanned, and one of them can
                                        // overwrite the result.
                                        break;
                                    } else if (im.result == 1) {
                                        result = im.result;
                                    }
                                } else if (im.featureType == featureType) {
                                    // With a specific featureType, the first entry in a group with
                                    // both the same type and the same featureType decides the
                                    // result for that group.
                                    result = im.result;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Not synchronized itself. The value and status getters call it while holding mutex. Returns
     * null when textResult, its fields or a match is missing.
     */
    private DocumentReaderTextField findByTypeAndLcid(int fieldType, int lcid) {
        ArrayList<DocumentReaderTextField> list = new ArrayList<>();
        if (textResult != null) {
            if (textResult.fields != null) {
                for (DocumentReaderTextField e : textResult.fields) {
                    if (e.fieldType == fieldType) {
                        list.add(e);
                    }
                }
                if (list.size() > 0) {
                    // With lcid -1, a field with lcid 0 is preferred. Otherwise the last field of
                    // that type is taken. Example: fields with lcids [7, 9] give the 9 field, and
                    // [7, 0, 9] give the 0 field.
                    if (lcid == -1) {
                        for (DocumentReaderTextField e : list) {
                            if (e.lcid == 0) {
                                return e;
                            }
                        }
                        // No default lcid on list: take the last matching field
                        return list.get(list.size() - 1);
                    } else {
                        // A specific lcid must match exactly, with no fallback. A miss returns
                        // null even if the type exists in another locale.
                        for (DocumentReaderTextField e : list) {
                            if (e.lcid == lcid) {
                                return e;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * With -1, the source types are tried in the fixed order 3, 18, 17. Values with any other
     * source type are never returned in this mode. Example: values from sources [17, 18] give the
     * 18 value.
     */
    private DocumentReaderValue findBySource(DocumentReaderTextField field, int source) {
        if (source == -1) {
            // Source priority: 3, then 18, then 17
            DocumentReaderValue value = findBySource(field, 3);
            if (value != null) {
                return value;
            }
            value = findBySource(field, 18);
            if (value != null) {
                return value;
            }
            return findBySource(field, 17);

        } else {
            // The first value with the source wins. values must not be null: the
            // DocumentReaderTextField constructor guarantees that, but a caller who assigns null
            // would get an exception here.
            for (DocumentReaderValue e : field.values) {
                if (e.sourceType == source) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Object.clone gives a shallow copy, so the clone shares every list and nested result with
     * this object. Calling clear() on either one empties both.
     */
    @Override
    public Object clone() {
        try {
            // CloneNotSupportedException cannot happen here because this class implements
            // Cloneable. The null return is not reached.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Never returns null. Null, empty or unparsable input all yield a fresh default object.
     */
    public static DocumentReaderResults fromRawResults(String raw) {
        DocumentReaderResults val = new DocumentReaderResults();
        if (raw == null || raw.isEmpty()) {
            return val;
        }

        try {
            JSONObject obj = new JSONObject(raw);
            val = DocReaderResultsJsonParser.parseRawResults(obj);
            // rawResult is only set once parsing has succeeded.
            val.rawResult = raw;
        } catch (Exception e) {
            RegulaLog.d(e);
            // Drops whatever the parser built before failing, so callers never see a half-filled
            // result.
            val = new DocumentReaderResults();
        }

        return val;
    }

    /**
     * Unlike the String overload, this one does not assign rawResult itself.
     */
    public static DocumentReaderResults fromRawResults(JSONObject json) {
        if (json == null) {
            return new DocumentReaderResults();
        }

        return DocReaderResultsJsonParser.parseRawResults(json);
    }

    /**
     * Deserialize object from string
     *
     * @param json - json data of object
     * @return DocumentReaderResults object
     */
    @Deprecated
    public static DocumentReaderResults fromJson(String json) {
        // Unlike fromRawResults, this returns null for null or empty input and when parsing fails.
        if (json == null || json.isEmpty()) {
            return null;
        }

        DocumentReaderResults val = null;

        try {
            JSONObject parse = new JSONObject(json);
            val = fromJson(parse);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return val;
    }

    /**
     * Deserialize object from JSONObject
     *
     * @param json - json object
     * @return DocumentReaderResults object
     */
    @Deprecated
    public static DocumentReaderResults fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderResults val = new DocumentReaderResults();
        // Defaults differ from the field initializers. A missing ChipPage gives -1 rather than 1,
        // and a missing MorePagesAvailable or RfidResult gives 0 rather than -1 or 1.
        val.chipPage = json.optInt("ChipPage", -1);
        val.hologramTiltType = json.optInt("hologramTiltType", 0);
        val.processingFinishedStatus = json.optInt("ProcessingFinished", 0);
        val.morePagesAvailable = json.optInt("MorePagesAvailable");
        val.rfidResult = json.optInt("RfidResult");
        val.highResolution = json.optBoolean("HighResolution");
        val.graphicResult = DocumentReaderGraphicResult.fromJson(json.optJSONObject("GraphicResult"));
        val.textResult = DocumentReaderTextResult.fromJson(json.optJSONObject("TextResult"));
        // Array entries that are not objects, or that ImageQualityGroup.fromJson rejects, are
        // skipped, so list indices need not match the JSON array.
        JSONArray buff = json.optJSONArray("ImageQuality");
        if (buff != null) {
            for (int i = 0; i < buff.length(); i++) {
                ImageQualityGroup g = ImageQualityGroup.fromJson(buff.optJSONObject(i));
                if (g != null) {
                    val.imageQuality.add(g);
                }
            }
        }

        val.documentPosition = getDocumentPositions(json, "DocumentPosition");

        val.barcodePosition = getDocumentPositions(json, "BarcodePosition");

        val.mrzPosition = getDocumentPositions(json, "MrzPosition");

        buff = json.optJSONArray("DocumentType");
        if (buff != null) {
            for (int i = 0; i < buff.length(); i++) {
                DocumentReaderDocumentType t = DocumentReaderDocumentType.fromJson(buff.optJSONObject(i));
                if (t != null) {
                    val.documentType.add(t);
                }
            }
        }

        // optString returns an empty string when the key is absent, so rawResult is never null
        // after this method.
        val.rawResult = json.optString("JsonResult");
        val.rfidSessionData = RFIDSessionData.fromJson(json.optJSONObject("RfidSessionData"));
        val.authenticityResult = DocumentReaderAuthenticityResult.fromJson(json.optJSONObject("AuthenticityResult"));
        val.barcodeResult = DocumentReaderBarcodeResult.fromJson(json.optJSONObject("BarcodeResult"));
        val.elapsedTime = json.optInt("elapsedTime", 0);
        val.elapsedTimeRFID = json.optInt("elapsedTimeRFID", 0);
        // ppmIn stays null when the key is absent. toJson writes it only when non-null, so a
        // missing value stays missing across a round trip.
        if (json.has("ppmIn")) {
            val.ppmIn = json.optInt("ppmIn", 0);
        }
        val.vdsncData = VDSNCData.fromJson(json.optJSONObject("VdsncData"));
        // Replaces the status set by the constructor with whatever
        // DocumentReaderResultsStatus.fromJson returns for this key.
        val.status = DocumentReaderResultsStatus.fromJson(json.optJSONObject("ResultStatus"));

        return val;
    }

    /**
     * Serialize object to string
     *
     * @return JSON string or null
     */
    @Deprecated
    public String toJson() {
        // Any exception anywhere in the body makes the whole method return null rather than a
        // partial JSON string.
        String res = null;

        try {
            JSONObject json = new JSONObject();

            json.put("ChipPage", this.chipPage);
            json.put("ProcessingFinished", this.processingFinishedStatus);
            json.put("MorePagesAvailable", this.morePagesAvailable);
            json.put("RfidResult", this.rfidResult);
            json.put("HighResolution", this.highResolution);
            json.put("elapsedTime", this.elapsedTime);
            json.put("elapsedTimeRFID", this.elapsedTimeRFID);

            if (this.graphicResult != null) {
                // Nested results serialize to strings, which are reparsed so they are embedded as
                // JSON objects rather than quoted strings. A null string leaves the key out.
                String buff = graphicResult.toJson();
                if (buff != null) {
                    json.put("GraphicResult", new JSONObject(buff));
                }
            }

            if (this.textResult != null) {
                String buff = textResult.toJson();
                if (buff != null) {
                    json.put("TextResult", new JSONObject(buff));
                }
            }

            // Empty or null position lists are left out, and fromJson turns a missing key back
            // into an empty list.
            if (this.documentPosition != null && this.documentPosition.size() > 0) {
                json.put("DocumentPosition", convertElementPositionsToJSONArray(documentPosition));
            }

            if (this.barcodePosition != null && this.barcodePosition.size() > 0) {
                json.put("BarcodePosition", convertElementPositionsToJSONArray(barcodePosition));
            }

            if (this.mrzPosition != null && this.mrzPosition.size() > 0) {
                json.put("MrzPosition", convertElementPositionsToJSONArray(mrzPosition));
            }

            if (this.imageQuality != null && this.imageQuality.size() > 0) {
                JSONArray buff = new JSONArray();
                for (ImageQualityGroup g : this.imageQuality) {
                    // Null groups are skipped, so the written array can be shorter than
                    // imageQuality.
                    if (g == null) {
                        continue;
                    }

                    String gs = g.toJson();
                    if (gs != null) {
                        buff.put(new JSONObject(gs));
                    }
                }

                json.put("ImageQuality", buff);
            }

            if (this.documentType != null && this.documentType.size() > 0) {
                JSONArray types = new JSONArray();
                for (DocumentReaderDocumentType t : this.documentType) {
                    if (t == null) {
                        continue;
                    }

                    String ts = t.toJson();
                    if (ts != null) {
                        types.put(new JSONObject(ts));
                    }
                }

                json.put("DocumentType", types);
            }

            if (this.rawResult != null) {
                json.put("JsonResult", this.rawResult);
            }

            if (this.rfidSessionData != null) {
                String t = this.rfidSessionData.toJson();
                if (t != null) {
                    json.put("RfidSessionData", new JSONObject(t));
                }
            }

            if (this.authenticityResult != null) {
                String t = this.authenticityResult.toJson();
                if (t != null) {
                    json.put("AuthenticityResult", new JSONObject(t));
                }
            }

            if (this.barcodeResult != null) {
                String t = this.barcodeResult.toJson();
                if (t != null) {
                    json.put("BarcodeResult", new JSONObject(t));
                }
            }

            if (this.ppmIn != null) {
                json.put("ppmIn", this.ppmIn);
            }

            json.put("hologramTiltType", this.hologramTiltType);

            if (this.vdsncData != null) {
                String t = this.vdsncData.toJson();
                if (t != null) {
                    json.put("VdsncData", new JSONObject(t));
                }
            }

            // status is used without a null check. If it is null, the exception is caught and
            // toJson returns null.
            json.put("ResultStatus", new JSONObject(status.toJson()));

            res = json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }

    /**
     * Clearing object's data with children. Clears all child collections
     */
    public void clear(){
        // Empties collections in place but keeps the container objects. graphicResult, textResult
        // and rfidSessionData stay non-null, and scalar fields keep their values. Because clone is
        // shallow, a clone loses the same data.
        if (graphicResult != null ){
            if (graphicResult.fields != null){
                graphicResult.fields.clear();
            }
        }
        if (textResult != null ){
            if (textResult.fields != null){
                textResult.fields.clear();
            }
        }
        if (documentPosition != null){
            documentPosition.clear();
        }
        if (documentType != null){
            documentType.clear();
        }
        if (mrzPosition != null){
            mrzPosition.clear();
        }
        if (barcodePosition != null){
            barcodePosition.clear();
        }
        if (imageQuality != null){
            // Each group is dereferenced without a null check, so a null entry in imageQuality
            // throws here.
            for (ImageQualityGroup g : imageQuality){
                if (g.imageQualityList != null){
                    g.imageQualityList.clear();
                }
            }
            imageQuality.clear();
        }
        if (rfidSessionData != null){
            // Inner lists are cleared before the outer list, because once the outer list is
            // cleared the inner ones can no longer be reached from this object.
            if (rfidSessionData.accessControls != null){
                for (AccessControlProcedureType a : rfidSessionData.accessControls){
                    if (a.notifications != null){
                        a.notifications.clear();
                    }
                }
                rfidSessionData.accessControls.clear();
            }

            if (rfidSessionData.applications != null){
                for (Application a : rfidSessionData.applications){
                    if (a.files != null){
                        for (File f : a.files){
                            if (f.docFieldsGraphics != null){
                                f.docFieldsGraphics.clear();
                            }
                            if (f.docFieldsOriginals != null){
                                f.docFieldsOriginals.clear();
                            }
                            if (f.docFieldsText != null){
                                f.docFieldsText.clear();
                            }
                            if (f.notifications != null){
                                f.notifications.clear();
                            }
                        }
                        a.files.clear();
                    }
                }
                rfidSessionData.applications.clear();
            }

            if (rfidSessionData.securityObjects != null){
                for (SecurityObject so : rfidSessionData.securityObjects) {
                    if (so.notifications != null){
                        so.notifications.clear();
                    }
                    if (so.signerInfos != null){
                        for (SignerInfo si : so.signerInfos) {
                            if (si.issuer != null && si.issuer.attributes != null) {
                                si.issuer.attributes.clear();
                            }
                            if (si.signedAttributes != null) {
                                si.signedAttributes.clear();
                            }
                            if (si.certificateChain != null){
                                for (CertificateChain c : si.certificateChain){
                                    if (c.extensions != null){
                                        c.extensions.clear();
                                    }
                                    if (c.issuer != null && c.issuer.attributes != null) {
                                        c.issuer.attributes.clear();
                                    }
                                    if (c.notifications != null){
                                        c.notifications.clear();
                                    }
                                    if (c.subject != null && c.subject.attributes != null) {
                                        c.subject.attributes.clear();
                                    }
                                }
                                si.certificateChain.clear();
                            }
                            if (si.notifications != null){
                                si.notifications.clear();
                            }
                        }
                        so.signerInfos.clear();
                    }
                }
                rfidSessionData.securityObjects.clear();
            }
        }
    }

    /**
     * Gets overall status of authenticity checks
     * @deprecated Use {@link DocumentReaderResultsStatus#getOverallStatus()}
     *
     * @return Overall status of the checks
     */
    @Deprecated
    public int getOverallResult(){
        // Throws NullPointerException when status is null.
        return status.getOverallStatus();
    }

    /**
     * Never returns null. A missing key, or entries that are not objects or that
     * ElementPosition.fromJson rejects, give fewer or no elements.
     */
    private static List<ElementPosition> getDocumentPositions(JSONObject json, String arrayName) {
        List<ElementPosition> result = new ArrayList<>();
        JSONArray buff = json.optJSONArray(arrayName);
        if (buff != null) {
            for (int i = 0; i < buff.length(); i++) {
                ElementPosition p = ElementPosition.fromJson(buff.optJSONObject(i));
                if (p != null) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    /**
     * Null elements, null strings and unparsable strings are skipped. The last are logged, so the
     * array can be shorter than the list.
     */
    private static JSONArray convertElementPositionsToJSONArray(List<ElementPosition> positions) {
        JSONArray array = new JSONArray();
        for (ElementPosition p : positions) {
            if (p == null) {
                continue;
            }

            String pString = p.toJson();
            if (pString != null) {
                try {
                    array.put(new JSONObject(pString));
                } catch (JSONException e) {
                    RegulaLog.e(e);
                }
            }
        }

        return array;
    }
}
