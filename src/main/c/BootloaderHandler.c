/*
 * Native bootloader host of the LINK: FragmentLayout.TransferData(path, appId, maxTransferSize).
 * It reads a .cyacd image and runs the bootloader exchange (enter, flash size, per row: send
 * data / program row / verify row, verify checksum, exit) through the static callbacks of
 * CommunicationsManager: Bootloader_Open, Write, Read, Close, ProgressUpdate and Finished.
 * Packets are 01 cmd lenLE data chkLE 17; replies 01 status lenLE data chkLE 17.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define CMD_VERIFY_CHECKSUM 0x31
#define CMD_GET_FLASH_SIZE 0x32
#define CMD_SEND_DATA 0x37
#define CMD_ENTER 0x38
#define CMD_PROGRAM_ROW 0x39
#define CMD_VERIFY_ROW 0x3A
#define CMD_EXIT 0x3B

#define OVERHEAD 7
#define MAX_ROW 512

typedef struct {
    JNIEnv *env;
    jclass comm;
    int checksumType;
} Host;

static uint16_t packet_checksum(int type, const uint8_t *buf, int size)
{
    if (type == 1) {
        /* CRC-16-CCITT, reflected, init 0xFFFF, inverted, bytes swapped */
        uint16_t crc = 0xFFFF;
        for (int i = 0; i < size; i++) {
            crc ^= buf[i];
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) ? (uint16_t) ((crc >> 1) ^ 0x8408) : (uint16_t) (crc >> 1);
        }
        crc = (uint16_t) ~crc;
        return (uint16_t) ((crc << 8) | (crc >> 8));
    }
    uint16_t sum = 0;
    for (int i = 0; i < size; i++)
        sum = (uint16_t) (sum + buf[i]);
    return (uint16_t) (1 + ~sum);
}

static int call_int(Host *h, const char *name, const char *signature, jbyteArray array, int length)
{
    jmethodID method = (*h->env)->GetStaticMethodID(h->env, h->comm, name, signature);
    if (method == NULL) {
        (*h->env)->ExceptionClear(h->env);
        return -1;
    }
    int result = array == NULL ? (*h->env)->CallStaticIntMethod(h->env, h->comm, method)
                               : (*h->env)->CallStaticIntMethod(h->env, h->comm, method, array, length);
    if ((*h->env)->ExceptionCheck(h->env)) {
        (*h->env)->ExceptionClear(h->env);
        return -1;
    }
    return result;
}

static void call_void(Host *h, const char *name)
{
    jmethodID method = (*h->env)->GetStaticMethodID(h->env, h->comm, name, "()V");
    if (method != NULL)
        (*h->env)->CallStaticVoidMethod(h->env, h->comm, method);
    if ((*h->env)->ExceptionCheck(h->env))
        (*h->env)->ExceptionClear(h->env);
}

/* Sends one command and, when replySize > 0, reads and checks its reply into reply. */
static int transfer(Host *h, uint8_t command, const uint8_t *data, int size, uint8_t *reply, int replySize)
{
    uint8_t packet[MAX_ROW + 8 + OVERHEAD];
    packet[0] = 0x01;
    packet[1] = command;
    packet[2] = (uint8_t) size;
    packet[3] = (uint8_t) (size >> 8);
    if (size > 0)
        memcpy(packet + 4, data, (size_t) size);
    uint16_t checksum = packet_checksum(h->checksumType, packet, size + 4);
    packet[size + 4] = (uint8_t) checksum;
    packet[size + 5] = (uint8_t) (checksum >> 8);
    packet[size + 6] = 0x17;

    jbyteArray out = (*h->env)->NewByteArray(h->env, size + OVERHEAD);
    (*h->env)->SetByteArrayRegion(h->env, out, 0, size + OVERHEAD, (jbyte *) packet);
    int result = call_int(h, "Bootloader_Write", "([BI)I", out, size + OVERHEAD);
    (*h->env)->DeleteLocalRef(h->env, out);
    if (result != 0 || replySize == 0)
        return result;

    jbyteArray in = (*h->env)->NewByteArray(h->env, replySize);
    result = call_int(h, "Bootloader_Read", "([BI)I", in, replySize);
    (*h->env)->GetByteArrayRegion(h->env, in, 0, replySize, (jbyte *) reply);
    (*h->env)->DeleteLocalRef(h->env, in);
    if (result != 0)
        return result;
    if (reply[0] != 0x01 || reply[replySize - 1] != 0x17)
        return -1;
    if (reply[1] != 0)
        return reply[1];
    checksum = packet_checksum(h->checksumType, reply, replySize - 3);
    if (reply[replySize - 3] != (uint8_t) checksum || reply[replySize - 2] != (uint8_t) (checksum >> 8))
        return -1;
    return 0;
}

/* Reads the hex digits of text into out; returns the byte count, or -1. */
static int hex_bytes(const char *text, uint8_t *out, int max)
{
    int count = 0;
    while (text[0] != '\0' && text[0] != '\r' && text[0] != '\n') {
        unsigned int value;
        if (count == max || sscanf(text, "%2x", &value) != 1 || text[1] == '\0')
            return -1;
        out[count++] = (uint8_t) value;
        text += 2;
    }
    return count;
}

/* One row line: arrayId, row, length, data, checksum; 0 when it went through. */
static int program_row(Host *h, const uint8_t *line, int count, int maxTransfer, int *flashArray, int *firstRow, int *lastRow)
{
    uint8_t sum = 0, reply[16], buffer[MAX_ROW + 8];
    for (int i = 0; i < count; i++)
        sum = (uint8_t) (sum + line[i]);
    int arrayId = line[0], row = (line[1] << 8) | line[2], size = (line[3] << 8) | line[4];
    if (count < 6 || sum != 0 || size != count - 6)
        return -1;
    const uint8_t *data = line + 5;

    if (arrayId != *flashArray) {
        uint8_t id = (uint8_t) arrayId;
        if (transfer(h, CMD_GET_FLASH_SIZE, &id, 1, reply, 11) != 0)
            return -1;
        *flashArray = arrayId;
        *firstRow = reply[4] | (reply[5] << 8);
        *lastRow = reply[6] | (reply[7] << 8);
    }
    if (row < *firstRow || row > *lastRow)
        return -1;

    int offset = 0;
    while (size - offset + 11 > maxTransfer) {
        int piece = maxTransfer - 11;
        if (transfer(h, CMD_SEND_DATA, data + offset, piece, reply, OVERHEAD) != 0)
            return -1;
        offset += piece;
    }
    buffer[0] = (uint8_t) arrayId;
    buffer[1] = (uint8_t) row;
    buffer[2] = (uint8_t) (row >> 8);
    memcpy(buffer + 3, data + offset, (size_t) (size - offset));
    if (transfer(h, CMD_PROGRAM_ROW, buffer, size - offset + 3, reply, OVERHEAD) != 0)
        return -1;

    uint8_t expected = 0;
    for (int i = 0; i < size; i++)
        expected = (uint8_t) (expected - data[i]);
    if (transfer(h, CMD_VERIFY_ROW, buffer, 3, reply, OVERHEAD + 1) != 0 || reply[4] != expected)
        return -1;
    call_void(h, "Bootloader_ProgressUpdate");
    return 0;
}

static int program(Host *h, FILE *file, int maxTransfer)
{
    char text[2 * (MAX_ROW + 8) + 4];
    uint8_t header[6], line[MAX_ROW + 8], reply[16];
    if (fgets(text, sizeof text, file) == NULL || hex_bytes(text, header, 6) != 6)
        return -1;
    h->checksumType = header[5];

    if (call_int(h, "Bootloader_Open", "()I", NULL, 0) != 0)
        return -1;
    if (transfer(h, CMD_ENTER, NULL, 0, reply, OVERHEAD + 8) != 0
            || reply[4] != header[3] || reply[5] != header[2] || reply[6] != header[1] || reply[7] != header[0]
            || reply[8] != header[4])
        return -1;

    int flashArray = -1, firstRow = 0, lastRow = -1;
    while (fgets(text, sizeof text, file) != NULL) {
        if (text[0] == '\r' || text[0] == '\n')
            continue;
        int count = text[0] == ':' ? hex_bytes(text + 1, line, (int) sizeof line) : -1;
        if (count < 0 || program_row(h, line, count, maxTransfer, &flashArray, &firstRow, &lastRow) != 0)
            return -1;
    }

    if (transfer(h, CMD_VERIFY_CHECKSUM, NULL, 0, reply, OVERHEAD + 1) != 0 || reply[4] == 0)
        return -1;
    return transfer(h, CMD_EXIT, NULL, 0, NULL, 0);
}

JNIEXPORT void JNICALL
Java_ca_renbevik_adapt_fragment_FragmentLayout_TransferData(JNIEnv *env, jclass cls, jstring path, jshort appId, jint maxTransferSize)
{
    (void) cls;
    (void) appId;
    Host host = {env, (*env)->FindClass(env, "ca/renbevik/adapt/CommunicationsManager"), 0};
    if (host.comm == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = name == NULL ? NULL : fopen(name, "r");
    if (file != NULL) {
        program(&host, file, maxTransferSize);
        fclose(file);
    }
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, path, name);
    call_int(&host, "Bootloader_Close", "()I", NULL, 0);
    call_void(&host, "Bootloader_Finished");
}
