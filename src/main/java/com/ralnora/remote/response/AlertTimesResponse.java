/*
 * A concrete list type holding AlertTimes entries, used as the typed result of the alert-times
 * download request.
 */
package com.ralnora.remote.response;

import com.ralnora.entity.AlertTimes;

import java.io.Serializable;
import java.util.ArrayList;

public class AlertTimesResponse extends ArrayList<AlertTimes> implements Serializable {
    private static final long serialVersionUID = 1L;
}
