/*
 * Stand-in for the Windows SDK's hidclass.h: the HID device interface class.
 */
#ifndef MF_USB_STUB_HIDCLASS_H
#define MF_USB_STUB_HIDCLASS_H

#include <windows.h>

DEFINE_GUID(GUID_DEVINTERFACE_HID, 0x4d1e55b2, 0xf16f, 0x11cf, 0x88, 0xcb, 0x00, 0x11, 0x11, 0x00, 0x00, 0x30);

#endif
