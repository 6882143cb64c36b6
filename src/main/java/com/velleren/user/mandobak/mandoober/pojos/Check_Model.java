package com.velleren.user.mandobak.mandoober.pojos;

/**
 * Driver side of the customer's Check_Model.
 */
public class Check_Model extends com.velleren.user.mandobak.beans.Check_Model {
}
