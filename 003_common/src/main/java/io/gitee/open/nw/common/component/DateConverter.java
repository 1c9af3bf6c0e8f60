/*
 * Converts request strings into Dates for Spring's conversion service, choosing the pattern by
 * length alone. Blank or unparseable input gives null rather than an error.
 */
package io.gitee.open.nw.common.component;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

public class DateConverter implements Converter<String, Date> {
    @Override
    public Date convert(@NonNull String param) {
        try {
            if (StringUtils.isBlank(param)) {
                return null;
            }
            // Exactly ten characters means a date only; any other length must match date and time.
            if (param.length() == 10) {
                String datePattern = "yyyy-MM-dd";
                return DateUtils.parseDate(param, datePattern);
            }
            String timePattern = "yyyy-MM-dd HH:mm:ss";
            return DateUtils.parseDate(param, timePattern);
        } catch (Exception e) {
            return null;
        }
    }

}
