package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Info_response.
 */
public class Info_response extends com.velleren.user.mandobak.beans.Info_response {
}
