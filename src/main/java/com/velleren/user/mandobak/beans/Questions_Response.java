/*
 * Carries a reply listing question-and-answer pairs. ClientSupport needs success to be 1 and data
 * to be non-null before it shows each pair as one text.
 */
package com.velleren.user.mandobak.beans;

import java.util.List;

/**
 * Reply holding the questions and their answers.
 */
public class Questions_Response {
    /**
     * The caller compares this with 1; any other value leaves the questions area untouched.
     */
    private int success;
    private String message;
    private List<Question> data;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Question> getData() {
        return data;
    }

    /**
     * One question and its answer.
     */
    public static class Question {
        private String question;
        private String answer;

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
