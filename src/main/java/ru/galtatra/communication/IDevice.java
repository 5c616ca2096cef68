package ru.galtatra.communication;

import ru.galtatra.parameters.IParameters;

/**
 * @brief Интерфейс для коммуникации с физическими устройствами
 * Интерфейс для коммуникции с физическими устройствами
 */
public interface IDevice {

    int DEFAULT_RECV_TIMEOUT = 100;     //таймаут на чтение из устройства

    /**
     * @enum Ошибки, возникающие при взаимодействии устройства
     * @var ErrorNetwork::OK
     * Ошибок нет
     * @var ErrorNetwork::NO_INIT
     * Устройство не инициализировано
     * @var ErrorNetwork::ERR_INIT_PARAMS
     * Некорректные параметры для инициализации устройства
     * @var ErrorNetwork::NO_OPEN
     * Устройство не открыто
     * @var ErrorNetwork::ERR_OPEN
     * Ошибка при попытке открытия устройства
     * @var ErrorNetwork::ERR_READ
     * Ошибка при попытке чтения с устройства
     * @var ErrorNetwork::ERR_WRITE
     * Ошибка при попытке записи в устройство
     * @var ErrorNetwork::ERR_CLOSE
     * Ошибка при попытке закрытия устройства
     */
    enum ErrorNetwork {
        OK,
        NO_INIT,
        ERR_INIT_PARAMS,
        NO_OPEN,
        ERR_OPEN,
        ERR_READ,
        ERR_WRITE,
        ERR_CLOSE,
        /**
         * TIMEOUT, CANCEL and DEVICE_ERR are in use but are not described in the list above.
         */
        TIMEOUT,
        CANCEL,
        DEVICE_ERR
    }

    /**
     * @enum Типы соединения устройства с терминалом
     * @var DeviceType::USBTYPE
     * USB
     * @var DeviceType::TCPIPTYPE
     * IP
     * @var DeviceType::BLUETOOTH
     * Bluetooth
     */
    enum DeviceType {
        /**
         * NONETYPE stands for no connection type and is not covered by the list above.
         */
        NONETYPE,
        USBTYPE,
        TCPIPTYPE,
        BLUETOOTH
    }

    /**
     * @brief Функция для инициализации устройства
     * @param parametrs параметры устройства
     * @return результат выполнения
     */
    boolean init(IParameters parametrs);

    /**
     * @brief Функция для открытия устройства
     * @return результат выполнения
     */
    boolean open();

    /**
     * @brief Функция для чтения устройства
     * @param buf массив байтов для считывания данных из устройства
     * @return кол-во считанных байтов или отрицательное значение при возникновении ошибки
     */
    int read(byte[] buf);

    /**
     * @brief Функция для записи в устройство
     * @param buf массив байтов для записи в устройство
     * @return кол-во записанных байтов или отрицательное значение при возникновении ошибки
     */
    int write(byte[] buf);

    /**
     * @brief Функция для закрытия устройства
     * @return результат выполнения
     */
    boolean close();

    /**
     * @brief Получение ошибки устройства
     * @return Ошибка устройства ErrorNetwork
     */
    ErrorNetwork getError();

    /**
     * @brief Получение имени устройства
     * @return Имя устройства
     */
    String getName();

    /**
     * @brief Получение описания ошибки устройства
     * @return Описание ошибки
     */
    String getErrorDescription();

    /**
     * @brief Функция для проверки открыто ли устройство
     * @return открыто ли устройство
     */
    boolean isOpen();

    /**
     * @brief Функция для проверки инициализировано ли устройство
     * @return инициализировано ли устройство
     */
    boolean isInit();

    /**
     * @brief Функция для проверки доступна ли работа с устройством
     * @return доступна ли работа с устройством
     */
    boolean checkDevice();

    /**
     * @brief Проверить закрыто ли устройство
     * @return закрыто ли устройство
     */
    boolean isClosed();
}
