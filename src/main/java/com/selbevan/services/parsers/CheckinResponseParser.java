package com.selbevan.services.parsers;

import com.selbevan.data.NameValueList;

/**
 * Reads the sections of the user summary listed in "result"
 **/
public class CheckinResponseParser extends ListResponseParser<NameValueList> {

    public CheckinResponseParser() {
        super(NameValueList::new);
    }
}
