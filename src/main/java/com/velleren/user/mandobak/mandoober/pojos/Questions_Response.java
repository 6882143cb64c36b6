package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Questions_Response.
 */
public class Questions_Response extends com.velleren.user.mandobak.beans.Questions_Response {
}
