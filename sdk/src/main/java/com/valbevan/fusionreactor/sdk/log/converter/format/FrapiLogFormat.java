package com.valbevan.fusionreactor.sdk.log.converter.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is the Frapi Logs, which are basically {@link DelimitedLogFormat}, however they also start with a datetime.
 * <p>
 * This adds the datetime prefix.
 *
 */
class FrapiLogFormat extends DelimitedLogFormat {

    /**
     * Every Frapi line starts with three columns. Only the first is kept as captureTime, and the
     * two null names skip the other two.
     */
    FrapiLogFormat(String pattern, String[] fields, String delimiter) {
        super(pattern, fields, delimiter);

        String[] fieldsPrefix = new String[]{"captureTime", null, null};
        List<String> frapiFields = new ArrayList<>(Arrays.asList(fieldsPrefix));
        frapiFields.addAll(Arrays.asList(this.fields));
        this.fields = frapiFields.toArray(new String[0]);
    }

}
