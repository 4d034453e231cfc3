/*
 * Holds one recognized text field: a field type code, a locale code, a status and the values read
 * for it from different sources. value() picks one of those values by source priority, and
 * getFieldName and getLcidName turn the codes into display text through the enum helpers and an
 * Android Context. fromJson builds an instance from JSON and skips null or unparsable entries in
 * the values array. toJson writes the same four keys back and returns null if building the JSON
 * throws.
 */
package com.ralnevio.documentreader.api.results;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.enums.LCID;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentReaderTextField {
    public int fieldType = 0;
    public int lcid = 0;
    public List<DocumentReaderValue> values;
    public int status = 0;

    /**
     * Starting with an empty list lets fromJson append parsed values directly.
     */
    public DocumentReaderTextField(){ values = new ArrayList<>(); }

    /**
     * Textfield name in selected language
     *
     * @return Textfield name
     */
    public String getFieldName(Context context) {
        return eVisualFieldType.getTranslation(context, fieldType);
    }

    /**
     * Textfield locale in selected language
     *
     * @return LCID name
     */
    public String getLcidName(Context context) {
        return LCID.getTranslation(context, lcid);
    }

    /**
     * Textfield value by priority to get most valid version
     * @return Textfield value
     */
    public DocumentReaderValue  value(){
        // Source 3 wins at once; otherwise 102 beats 18, which beats 17, and a later value of the
        // same source replaces an earlier one. For example, sources [17, 18, 102, 18] give 17,
        // then 18, then 102, and the final 18 is rejected, so 102 is returned. Any other source is
        // never chosen, so null comes back when none of these four are present.
        DocumentReaderValue ret = null;
        for (DocumentReaderValue val : this.values){
            if (val.sourceType == 3){
                return val;
            } else if (val.sourceType == 102){
                ret = val;
            } else if (val.sourceType == 18 && (ret == null || ret.sourceType != 102)){
                ret = val;
            } else if (val.sourceType == 17 && (ret == null || ret.sourceType != 102 && ret.sourceType != 18)){
                ret = val;
            }
        }
        return ret;
    }

    public static DocumentReaderTextField fromJson(String json) {
        DocumentReaderTextField val = null;

        // A null or empty string returns null, and a parse error is logged and also yields null.
        if (json == null || json.isEmpty()) {
            return val;
        }

        try {
            JSONObject parsed = new JSONObject(json);
            val = fromJson(parsed);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return val;
    }

    public static DocumentReaderTextField fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DocumentReaderTextField val = new DocumentReaderTextField();
        val.fieldType = json.optInt("fieldType");
        // A missing lcid becomes 0, the locale that findByTypeAndLcid prefers when no locale is
        // requested.
        val.lcid = json.optInt("lcid", 0);
        val.status = json.optInt("status", 0);
        JSONArray buff = json.optJSONArray("values");
        if (buff != null) {
            for (int i = 0; i < buff.length(); i++) {
                JSONObject o = buff.optJSONObject(i);
                if (o == null) {
                    continue;
                }

                DocumentReaderValue value = DocumentReaderValue.fromJson(o);
                if (value != null) {
                    val.values.add(value);
                }
            }
        }

        return val;
    }

    public String toJson() {
        String res = null;

        try {
            JSONObject json = new JSONObject();
            json.put("fieldType", this.fieldType);
            json.put("lcid", this.lcid);
            json.put("status", this.status);
            // With a null list the "values" key is left out, and fromJson then produces an empty
            // list.
            if (this.values != null) {
                JSONArray buff = new JSONArray();
                for (DocumentReaderValue v : this.values) {
                    if (v == null) {
                        continue;
                    }

                    String vString = v.toJson();
                    if (vString != null) {
                        buff.put(new JSONObject(vString));
                    }
                }

                json.put("values", buff);
            }

            res = json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return res;
    }
}
