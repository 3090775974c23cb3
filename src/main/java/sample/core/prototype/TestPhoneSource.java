/*
 * Returns the same four Phone objects on every call, without any network access, for use wherever
 * a phone source is required.
 */
package sample.core.prototype;

import sample.core.Phone;
import sample.core.intefaces.IPhoneSource;

/**
 * Класс, генерирующий тестовые данные телефонов.
 */
public class TestPhoneSource implements IPhoneSource {

    @Override
    public Phone[] getPhones() {
        return new Phone[]{
                new Phone("80000000001"),
                new Phone("80000000002"),
                new Phone("80000000003"),
                new Phone("80000000004")
        };
    }
}
