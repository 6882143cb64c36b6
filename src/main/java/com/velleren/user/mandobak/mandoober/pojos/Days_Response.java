package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Reply of the statistics date look-ups.
 */
public class Days_Response {
}
