package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Reply of the driver's statistics calls.
 */
public class Statics_Response {
}
