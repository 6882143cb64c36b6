package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Address_Response.
 */
public class Address_Response extends com.velleren.user.mandobak.beans.Address_Response {
}
