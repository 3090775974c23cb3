/*
 * Supplies the phone list; any failure is thrown to the caller.
 */
package sample.core.intefaces;

import sample.core.Phone;

public interface IPhoneSource {
    Phone[] getPhones() throws Exception;
}
