/*
 * Lists user account states, each with a fixed integer code; getNumber and fromNumber convert
 * between them, and fromNumber returns null for an unmatched code such as 7.
 */
package com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation;

public enum UserState {
    INITIAL(0),
    NEWPND(1),
    ASSOCIATED(2),
    SOFTLINK(3),
    BUSINESSRULE_VIOLATION(4),
    ERROR(5);

    private final int number;

    UserState(final int number) {
        this.number = number;
    }

    public int getNumber(){
        return number;
    }

    public static UserState fromNumber(final int number) {
        UserState result = null;

        for(UserState userState : values()){
            if(userState.number == number){
                result = userState;
                break;
            }
        }
        return result;
    }
}
