/*
 * mf-usb: the native half of usb.windows. It walks the Windows device tree (cfgmgr32, SetupAPI),
 * asks the USB hub driver about its ports (DeviceIoControl on hub handles) and reads HID
 * capabilities (hid.dll). A failed call throws java.io.IOException with the Windows error code.
 */
#include <windows.h>
#include <initguid.h>
#include <setupapi.h>
#include <cfgmgr32.h>
#include <usbioctl.h>
#include <usbiodef.h>
#include <hidclass.h>
#include <hidsdi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#include "usb_windows_DeviceImpl.h"
#include "usb_windows_HIDDevice.h"
#include "usb_windows_Windows.h"

#define HANDLE_OF(handle) ((HANDLE) (intptr_t) (handle))

/* the connection information, with room for the pipes that the hub driver lists after it (the
 * structures are packed, so a byte buffer holds them) */
#define MAX_PIPES 32
#define CONNECTION_INFORMATION_SIZE (sizeof(USB_NODE_CONNECTION_INFORMATION_EX) + MAX_PIPES * sizeof(USB_PIPE_INFO))
#define CONNECTION_INFORMATION(buffer) ((PUSB_NODE_CONNECTION_INFORMATION_EX) (buffer))

/* the interface classes that a device path is looked for in, in this order */
static const GUID *const INTERFACE_CLASSES[] = {
	&GUID_DEVINTERFACE_USB_HUB,
	&GUID_DEVINTERFACE_USB_HOST_CONTROLLER,
	&GUID_DEVINTERFACE_HID,
	&GUID_DEVINTERFACE_USB_DEVICE
};

static void throwIOException(JNIEnv *env, const char *call, unsigned long code)
{
	char message[256];
	jclass exceptionClass = (*env)->FindClass(env, "java/io/IOException");
	snprintf(message, sizeof message, "%s failed with error %lu", call, code);
	if (exceptionClass != NULL)
		(*env)->ThrowNew(env, exceptionClass, message);
}

/* list.add(Integer.valueOf(value)) */
static void addInteger(JNIEnv *env, jobject list, jint value)
{
	jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
	jobject integer = (*env)->CallStaticObjectMethod(env, integerClass, valueOf, value);
	jclass listClass = (*env)->GetObjectClass(env, list);
	jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	(*env)->CallBooleanMethod(env, list, add, integer);
	(*env)->DeleteLocalRef(env, integer);
}

static jbyteArray newByteArray(JNIEnv *env, const void *bytes, jsize length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);
	if (array != NULL)
		(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
	return array;
}

/* Asks the hub for the connection at a port; FALSE on failure, with GetLastError set. */
static BOOL getConnectionInformation(jint hub, jint port, PUSB_NODE_CONNECTION_INFORMATION_EX information)
{
	DWORD returned = 0;
	memset(information, 0, CONNECTION_INFORMATION_SIZE);
	information->ConnectionIndex = port;
	return DeviceIoControl(HANDLE_OF(hub), IOCTL_USB_GET_NODE_CONNECTION_INFORMATION_EX, information,
			CONNECTION_INFORMATION_SIZE, information, CONNECTION_INFORMATION_SIZE, &returned, NULL);
}

/*
 * Asks the hub for a descriptor of the device at a port: GET_DESCRIPTOR with wValue (type << 8 |
 * index) and wIndex. Returns the number of bytes copied to data, or -1 after throwing.
 */
static int getDescriptor(JNIEnv *env, jint hub, jint port, int value, int index, UCHAR *data, int length)
{
	DWORD returned = 0;
	DWORD size = sizeof(USB_DESCRIPTOR_REQUEST) + length;
	PUSB_DESCRIPTOR_REQUEST request = calloc(1, size);
	if (request == NULL) {
		throwIOException(env, "calloc", 0);
		return -1;
	}
	request->ConnectionIndex = port;
	request->SetupPacket.bmRequest = 0x80;
	request->SetupPacket.bRequest = USB_REQUEST_GET_DESCRIPTOR;
	request->SetupPacket.wValue = (USHORT) value;
	request->SetupPacket.wIndex = (USHORT) index;
	request->SetupPacket.wLength = (USHORT) length;
	if (!DeviceIoControl(HANDLE_OF(hub), IOCTL_USB_GET_DESCRIPTOR_FROM_NODE_CONNECTION, request, size, request, size,
			&returned, NULL)) {
		throwIOException(env, "IOCTL_USB_GET_DESCRIPTOR_FROM_NODE_CONNECTION", GetLastError());
		free(request);
		return -1;
	}
	returned = returned > sizeof(USB_DESCRIPTOR_REQUEST) ? returned - sizeof(USB_DESCRIPTOR_REQUEST) : 0;
	memcpy(data, request->Data, returned);
	free(request);
	return (int) returned;
}

JNIEXPORT jstring JNICALL Java_usb_windows_Windows_getDevicePathNative(JNIEnv *env, jclass clazz, jint devInst)
{
	char deviceId[MAX_DEVICE_ID_LEN];
	size_t i;
	CONFIGRET result = CM_Get_Device_IDA((DEVINST) devInst, deviceId, sizeof deviceId, 0);
	if (result != CR_SUCCESS) {
		throwIOException(env, "CM_Get_Device_ID", result);
		return NULL;
	}
	for (i = 0; i < sizeof INTERFACE_CLASSES / sizeof INTERFACE_CLASSES[0]; ++i) {
		ULONG length = 0;
		char *list;
		jstring path = NULL;
		result = CM_Get_Device_Interface_List_SizeA(&length, (LPGUID) INTERFACE_CLASSES[i], deviceId,
				CM_GET_DEVICE_INTERFACE_LIST_PRESENT);
		if (result != CR_SUCCESS || length <= 1)
			continue;
		list = malloc(length);
		if (list == NULL)
			break;
		/* a list of NUL-terminated paths, ended by an empty one: the first is taken */
		result = CM_Get_Device_Interface_ListA((LPGUID) INTERFACE_CLASSES[i], deviceId, list, length,
				CM_GET_DEVICE_INTERFACE_LIST_PRESENT);
		if (result == CR_SUCCESS && list[0] != '\0')
			path = (*env)->NewStringUTF(env, list);
		free(list);
		if (path != NULL)
			return path;
	}
	throwIOException(env, "CM_Get_Device_Interface_List", CR_NO_SUCH_DEVICE_INTERFACE);
	return NULL;
}

JNIEXPORT void JNICALL Java_usb_windows_Windows_fillHostControllerInstsNative(JNIEnv *env, jclass clazz, jobject devInsts)
{
	SP_DEVINFO_DATA data;
	DWORD index, error;
	HDEVINFO info = SetupDiGetClassDevsA(&GUID_DEVINTERFACE_USB_HOST_CONTROLLER, NULL, NULL,
			DIGCF_PRESENT | DIGCF_DEVICEINTERFACE);
	if (info == INVALID_HANDLE_VALUE) {
		throwIOException(env, "SetupDiGetClassDevs", GetLastError());
		return;
	}
	data.cbSize = sizeof data;
	for (index = 0; SetupDiEnumDeviceInfo(info, index, &data); ++index)
		addInteger(env, devInsts, (jint) data.DevInst);
	error = GetLastError();
	SetupDiDestroyDeviceInfoList(info);
	if (error != ERROR_NO_MORE_ITEMS)
		throwIOException(env, "SetupDiEnumDeviceInfo", error);
}

JNIEXPORT void JNICALL Java_usb_windows_DeviceImpl_fillChildInstsNative(JNIEnv *env, jclass clazz, jint devInst, jobject childInsts)
{
	DEVINST child;
	CONFIGRET result = CM_Get_Child(&child, (DEVINST) devInst, 0);
	while (result == CR_SUCCESS) {
		addInteger(env, childInsts, (jint) child);
		result = CM_Get_Sibling(&child, child, 0);
	}
	if (result != CR_NO_SUCH_DEVNODE)
		throwIOException(env, "CM_Get_Child", result);
}

JNIEXPORT jstring JNICALL Java_usb_windows_DeviceImpl_getDriverKeyNameNative(JNIEnv *env, jclass clazz, jint devInst)
{
	char name[MAX_PATH];
	ULONG length = sizeof name;
	CONFIGRET result = CM_Get_DevNode_Registry_PropertyA((DEVINST) devInst, CM_DRP_DRIVER, NULL, name, &length, 0);
	if (result != CR_SUCCESS) {
		throwIOException(env, "CM_Get_DevNode_Registry_Property", result);
		return NULL;
	}
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL Java_usb_windows_DeviceImpl_openNative(JNIEnv *env, jclass clazz, jstring path,
		jboolean readRequired, jboolean writeRequired)
{
	HANDLE handle;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return 0;
	handle = CreateFileA(name, (readRequired ? GENERIC_READ : 0) | (writeRequired ? GENERIC_WRITE : 0),
			FILE_SHARE_READ | FILE_SHARE_WRITE, NULL, OPEN_EXISTING, 0, NULL);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (handle == INVALID_HANDLE_VALUE) {
		throwIOException(env, "CreateFile", GetLastError());
		return 0;
	}
	return (jint) (intptr_t) handle;
}

JNIEXPORT void JNICALL Java_usb_windows_DeviceImpl_closeNative(JNIEnv *env, jclass clazz, jint handle)
{
	if (!CloseHandle(HANDLE_OF(handle)))
		throwIOException(env, "CloseHandle", GetLastError());
}

JNIEXPORT jint JNICALL Java_usb_windows_DeviceImpl_readNative(JNIEnv *env, jclass clazz, jint handle, jbyteArray buf,
		jint off, jint length)
{
	DWORD read = 0;
	void *buffer = malloc(length > 0 ? length : 1);
	if (buffer == NULL) {
		throwIOException(env, "malloc", 0);
		return -1;
	}
	if (!ReadFile(HANDLE_OF(handle), buffer, (DWORD) length, &read, NULL)) {
		throwIOException(env, "ReadFile", GetLastError());
		read = 0;
	} else
		(*env)->SetByteArrayRegion(env, buf, off, (jsize) read, (const jbyte *) buffer);
	free(buffer);
	return (jint) read;
}

/* the hub's number of ports, or -1 when the handle is no hub */
JNIEXPORT jint JNICALL Java_usb_windows_DeviceImpl_getNumberOfPortsNative(JNIEnv *env, jclass clazz, jint handle)
{
	USB_NODE_INFORMATION information;
	DWORD returned = 0;
	memset(&information, 0, sizeof information);
	if (!DeviceIoControl(HANDLE_OF(handle), IOCTL_USB_GET_NODE_INFORMATION, &information, sizeof information,
			&information, sizeof information, &returned, NULL) || information.NodeType != UsbHub)
		return -1;
	return information.u.HubInformation.HubDescriptor.bNumberOfPorts;
}

/* calls this.addDevice(childDevices, port, address, descriptor) for each connected port */
JNIEXPORT void JNICALL Java_usb_windows_DeviceImpl_scanChildsNative(JNIEnv *env, jobject hub, jint handle, jint ports,
		jobject childDevices)
{
	UCHAR buffer[CONNECTION_INFORMATION_SIZE];
	PUSB_NODE_CONNECTION_INFORMATION_EX information = CONNECTION_INFORMATION(buffer);
	jclass hubClass = (*env)->GetObjectClass(env, hub);
	jmethodID addDevice = (*env)->GetMethodID(env, hubClass, "addDevice", "(Ljava/util/List;II[B)V");
	jint port;
	if (addDevice == NULL)
		return;
	for (port = 1; port <= ports && !(*env)->ExceptionCheck(env); ++port) {
		jbyteArray descriptor;
		/* a port that cannot be asked is taken as empty */
		if (!getConnectionInformation(handle, port, information) || information->ConnectionStatus != DeviceConnected)
			continue;
		descriptor = newByteArray(env, &information->DeviceDescriptor, sizeof(USB_DEVICE_DESCRIPTOR));
		if (descriptor == NULL)
			break;
		(*env)->CallVoidMethod(env, hub, addDevice, childDevices, port, (jint) information->DeviceAddress, descriptor);
		(*env)->DeleteLocalRef(env, descriptor);
	}
}

JNIEXPORT jstring JNICALL Java_usb_windows_DeviceImpl_getNodeDriverKeyNameNative(JNIEnv *env, jclass clazz, jint handle,
		jint hubPortNumber)
{
	USB_NODE_CONNECTION_DRIVERKEY_NAME head;
	PUSB_NODE_CONNECTION_DRIVERKEY_NAME name;
	DWORD returned = 0, length;
	jstring result;
	/* the first call tells the length, the second gets the name */
	memset(&head, 0, sizeof head);
	head.ConnectionIndex = hubPortNumber;
	if (!DeviceIoControl(HANDLE_OF(handle), IOCTL_USB_GET_NODE_CONNECTION_DRIVERKEY_NAME, &head, sizeof head, &head,
			sizeof head, &returned, NULL)) {
		throwIOException(env, "IOCTL_USB_GET_NODE_CONNECTION_DRIVERKEY_NAME", GetLastError());
		return NULL;
	}
	length = head.ActualLength > sizeof head ? head.ActualLength : sizeof head;
	name = calloc(1, length);
	if (name == NULL) {
		throwIOException(env, "calloc", 0);
		return NULL;
	}
	name->ConnectionIndex = hubPortNumber;
	if (!DeviceIoControl(HANDLE_OF(handle), IOCTL_USB_GET_NODE_CONNECTION_DRIVERKEY_NAME, name, length, name, length,
			&returned, NULL)) {
		throwIOException(env, "IOCTL_USB_GET_NODE_CONNECTION_DRIVERKEY_NAME", GetLastError());
		free(name);
		return NULL;
	}
	/* WCHARs up to the terminating NUL */
	length = (length - offsetof(USB_NODE_CONNECTION_DRIVERKEY_NAME, DriverKeyName)) / sizeof(WCHAR);
	for (returned = 0; returned < length && name->DriverKeyName[returned] != 0; ++returned)
		;
	result = (*env)->NewString(env, (const jchar *) name->DriverKeyName, (jsize) returned);
	free(name);
	return result;
}

/* 0 low, 1 full, 2 high speed */
JNIEXPORT jint JNICALL Java_usb_windows_DeviceImpl_getSpeedNative(JNIEnv *env, jclass clazz, jint handle, jint port)
{
	UCHAR buffer[CONNECTION_INFORMATION_SIZE];
	if (!getConnectionInformation(handle, port, CONNECTION_INFORMATION(buffer))) {
		throwIOException(env, "IOCTL_USB_GET_NODE_CONNECTION_INFORMATION_EX", GetLastError());
		return -1;
	}
	return CONNECTION_INFORMATION(buffer)->Speed;
}

/* the index of the configuration whose bConfigurationValue is the current one; -1 when none is */
JNIEXPORT jint JNICALL Java_usb_windows_DeviceImpl_getCurrentConfigurationNative(JNIEnv *env, jclass clazz, jint handle,
		jint port)
{
	UCHAR buffer[CONNECTION_INFORMATION_SIZE], configuration[9];
	PUSB_NODE_CONNECTION_INFORMATION_EX information = CONNECTION_INFORMATION(buffer);
	jint index = -1, i;
	if (!getConnectionInformation(handle, port, information)) {
		throwIOException(env, "IOCTL_USB_GET_NODE_CONNECTION_INFORMATION_EX", GetLastError());
		return -1;
	}
	for (i = 0; i < information->DeviceDescriptor.bNumConfigurations && index == -1; ++i) {
		int length = getDescriptor(env, handle, port, USB_CONFIGURATION_DESCRIPTOR_TYPE << 8 | i, 0, configuration,
				sizeof configuration);
		if (length < 0)
			break;
		if (length > 5 && configuration[5] == information->CurrentConfigurationValue)
			index = i;
	}
	return index;
}

JNIEXPORT jbyteArray JNICALL Java_usb_windows_DeviceImpl_getConfigurationDescriptorNative(JNIEnv *env, jclass clazz,
		jint handle, jint port, jint index)
{
	UCHAR head[9];
	UCHAR *descriptors;
	jbyteArray result = NULL;
	int length, total;
	/* the head tells the total length of the configuration with its interfaces and endpoints */
	length = getDescriptor(env, handle, port, USB_CONFIGURATION_DESCRIPTOR_TYPE << 8 | index, 0, head, sizeof head);
	if (length < 0)
		return NULL;
	if (length < 4) {
		throwIOException(env, "IOCTL_USB_GET_DESCRIPTOR_FROM_NODE_CONNECTION", ERROR_INVALID_DATA);
		return NULL;
	}
	total = head[2] | head[3] << 8;
	descriptors = malloc(total > 0 ? total : 1);
	if (descriptors == NULL) {
		throwIOException(env, "malloc", 0);
		return NULL;
	}
	length = getDescriptor(env, handle, port, USB_CONFIGURATION_DESCRIPTOR_TYPE << 8 | index, 0, descriptors, total);
	if (length >= 0)
		result = newByteArray(env, descriptors, length);
	free(descriptors);
	return result;
}

JNIEXPORT jstring JNICALL Java_usb_windows_DeviceImpl_getStringDescriptorNative(JNIEnv *env, jclass clazz, jint handle,
		jint port, jint stringIndex, jint language)
{
	UCHAR descriptor[255];
	jchar text[127];
	int length = getDescriptor(env, handle, port, USB_STRING_DESCRIPTOR_TYPE << 8 | (stringIndex & 0xFF), language,
			descriptor, sizeof descriptor);
	int count = 0;
	if (length < 0)
		return NULL;
	/* bLength, bDescriptorType, then UTF-16LE */
	if (length > descriptor[0])
		length = descriptor[0];
	for (; 2 + 2 * count + 1 < length; ++count)
		text[count] = (jchar) (descriptor[2 + 2 * count] | descriptor[3 + 2 * count] << 8);
	return (*env)->NewString(env, text, count);
}

static void setIntField(JNIEnv *env, jobject object, const char *name, jint value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
	if (field != NULL)
		(*env)->SetIntField(env, object, field, value);
}

JNIEXPORT void JNICALL Java_usb_windows_HIDDevice_readCapabilitiesNative(JNIEnv *env, jobject device, jlong handle,
		jobject capabilities)
{
	PHIDP_PREPARSED_DATA preparsed;
	HIDP_CAPS caps;
	NTSTATUS status;
	jclass pageClass;
	jmethodID getPageByID, getUsageByID;
	jobject page, usage = NULL;
	jclass capabilitiesClass = (*env)->GetObjectClass(env, capabilities);
	if (!HidD_GetPreparsedData(HANDLE_OF(handle), &preparsed)) {
		throwIOException(env, "HidD_GetPreparsedData", GetLastError());
		return;
	}
	status = HidP_GetCaps(preparsed, &caps);
	HidD_FreePreparsedData(preparsed);
	if (status != HIDP_STATUS_SUCCESS) {
		throwIOException(env, "HidP_GetCaps", (unsigned long) status);
		return;
	}
	setIntField(env, capabilities, "inputReportByteLength", caps.InputReportByteLength);
	setIntField(env, capabilities, "outputReportByteLength", caps.OutputReportByteLength);
	setIntField(env, capabilities, "featureReportByteLength", caps.FeatureReportByteLength);
	setIntField(env, capabilities, "numberLinkCollectionNodes", caps.NumberLinkCollectionNodes);
	setIntField(env, capabilities, "numberInputButtonCaps", caps.NumberInputButtonCaps);
	setIntField(env, capabilities, "numberInputValueCaps", caps.NumberInputValueCaps);
	setIntField(env, capabilities, "numberInputDataIndices", caps.NumberInputDataIndices);
	setIntField(env, capabilities, "numberOutputButtonCaps", caps.NumberOutputButtonCaps);
	setIntField(env, capabilities, "numberOutputValueCaps", caps.NumberOutputValueCaps);
	setIntField(env, capabilities, "numberOutputDataIndices", caps.NumberOutputDataIndices);
	setIntField(env, capabilities, "numberFeatureButtonCaps", caps.NumberFeatureButtonCaps);
	setIntField(env, capabilities, "numberFeatureValueCaps", caps.NumberFeatureValueCaps);
	setIntField(env, capabilities, "numberFeatureDataIndices", caps.NumberFeatureDataIndices);
	/* usagePage = UsagePage.getPageByID(UsagePage); usage = usagePage.getUsageByID(Usage) */
	pageClass = (*env)->FindClass(env, "usb/windows/HIDCapabilities$UsagePage");
	if (pageClass == NULL)
		return;
	getPageByID = (*env)->GetStaticMethodID(env, pageClass, "getPageByID", "(I)Lusb/windows/HIDCapabilities$UsagePage;");
	getUsageByID = (*env)->GetMethodID(env, pageClass, "getUsageByID", "(I)Lusb/windows/HIDCapabilities$Usage;");
	if (getPageByID == NULL || getUsageByID == NULL)
		return;
	page = (*env)->CallStaticObjectMethod(env, pageClass, getPageByID, (jint) caps.UsagePage);
	if (page != NULL && !(*env)->ExceptionCheck(env))
		usage = (*env)->CallObjectMethod(env, page, getUsageByID, (jint) caps.Usage);
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->SetObjectField(env, capabilities, (*env)->GetFieldID(env, capabilitiesClass, "usagePage",
			"Lusb/windows/HIDCapabilities$UsagePage;"), page);
	(*env)->SetObjectField(env, capabilities, (*env)->GetFieldID(env, capabilitiesClass, "usage",
			"Lusb/windows/HIDCapabilities$Usage;"), usage);
}
