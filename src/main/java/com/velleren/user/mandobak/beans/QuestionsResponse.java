package com.velleren.user.mandobak.beans;

/**
 * Reply of the common questions call; the same shape as Questions_Response.
 */
public class QuestionsResponse extends Questions_Response {
}
