/*
 * Stand-in for the native hidapi library that hid4java loads through JNA (start the program with
 * -Djna.library.path pointing at the folder of the built libhidapi.so). No USB device can be attached on
 * the machines this runs on: it lists one device, the USB bridge of the LD5 light driver (VID 1240,
 * PID 223), while the serial port link of the LD5 stand-in exists (environment variable LD5_LINK,
 * default /tmp/ttyLD5), and nothing else.
 * The structure follows the field order of hid4java 0.7.0's HidDeviceInfoStructure.
 */
#include <stdlib.h>
#include <string.h>
#include <wchar.h>
#include <sys/stat.h>

struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
};

#define LD5_VENDOR_ID 1240
#define LD5_PRODUCT_ID 223

static int opened_device;

static const char *ld5_link(void) {
    const char *link = getenv("LD5_LINK");
    return link != NULL && link[0] != '\0' ? link : "/tmp/ttyLD5";
}

static int ld5_present(void) {
    struct stat target;
    return stat(ld5_link(), &target) == 0;
}

int hid_init(void) {
    return 0;
}

int hid_exit(void) {
    return 0;
}

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id) {
    if (!ld5_present() || (vendor_id != 0 && vendor_id != LD5_VENDOR_ID)
            || (product_id != 0 && product_id != LD5_PRODUCT_ID)) {
        return NULL;
    }
    struct hid_device_info *info = calloc(1, sizeof(struct hid_device_info));
    info->path = strdup(ld5_link());
    info->vendor_id = LD5_VENDOR_ID;
    info->product_id = LD5_PRODUCT_ID;
    info->serial_number = wcsdup(L"LD5-STAND-IN");
    info->manufacturer_string = wcsdup(L"LD5 stand-in");
    info->product_string = wcsdup(L"LD5 USB bridge");
    info->interface_number = -1;
    return info;
}

void hid_free_enumeration(struct hid_device_info *devices) {
    while (devices != NULL) {
        struct hid_device_info *next = devices->next;
        free(devices->path);
        free(devices->serial_number);
        free(devices->manufacturer_string);
        free(devices->product_string);
        free(devices);
        devices = next;
    }
}

void *hid_open_path(const char *path) {
    return ld5_present() && strcmp(path, ld5_link()) == 0 ? &opened_device : NULL;
}

void hid_close(void *device) {
}
