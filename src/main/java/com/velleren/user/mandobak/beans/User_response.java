/*
 * Carries a login reply: a status, a message and one User. The outer reply has only getters, while
 * User pairs most fields with setters, so a profile can be built or edited field by field in code.
 * Every User field is text except online, which is an int.
 */
package com.velleren.user.mandobak.beans;

/**
 * Login reply: the result and the logged-in user.
 */
public class User_response {
    private int success;
    private String message;
    private User user;

    public int getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    /**
     * The stored profile of a customer or a driver.
     */
    public static class User {
        private String id;
        private String name;
        private String phone;
        private String email;
        private String password;
        private String image;
        private String date_added;
        private String date_of_birth;
        /**
         * An int flag; its setter stores whatever value is given, without any range check.
         */
        private int online;

        public String getId() {
            return id;
        }

        /**
         * The setters simply overwrite their field; nothing here checks the format or rejects
         * null.
         */
        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setDate_added(String date_added) {
            this.date_added = date_added;
        }

        public void setDate_of_birth(String date_of_birth) {
            this.date_of_birth = date_of_birth;
        }

        public int getOnline() {
            return online;
        }

        public void setOnline(int online) {
            this.online = online;
        }
    }
}
