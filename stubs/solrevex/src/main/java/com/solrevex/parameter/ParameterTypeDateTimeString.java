/* Stand-in of the SolreVex host API, not the host: a date and time parameter, as text in the given format, without a default. */
package com.solrevex.parameter;

import java.time.format.DateTimeFormatter;

public class ParameterTypeDateTimeString extends ParameterType {

    public ParameterTypeDateTimeString(String key, String description, boolean optional, boolean expert, DateTimeFormatter formatter) {
        super(key, description, null, optional, expert);
    }
}
