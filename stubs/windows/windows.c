/*
 * Stand-in for Windows and its USB devices, so that the native code in src/main/c runs on Linux.
 * It implements only the Win32 calls that code makes (SetupAPI, cfgmgr32, kernel32, the USB hub
 * driver's requests through DeviceIoControl, hid.dll) on a device tree read from the plain-text
 * file named by MF_USB_DEVICES. The file is read again on each call, so editing it plugs and
 * unplugs devices; unset or missing, there are no devices. stubs/windows/devices.txt is a sample
 * and tells the format. A device's instance ID here is "MF_USB\" and its devInst in decimal.
 */
#include <windows.h>
#include <setupapi.h>
#include <cfgmgr32.h>
#include <usbioctl.h>
#include <hidclass.h>
#include <hidsdi.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_NODES 64
#define MAX_BYTES 512
#define MAX_STRINGS 16
#define MAX_HANDLES 256
/* handles are small numbers, so that they fit the int that the Java side keeps */
#define HANDLE_BASE 0x100

enum Kind { CONTROLLER, HUB, DEVICE, HID, NO_KIND };

static const char *const KIND_NAMES[] = { "controller", "hub", "device", "hid" };

/* the device interface class that a node of each kind is found in */
static const GUID *const KIND_CLASSES[] = {
	&GUID_DEVINTERFACE_USB_HOST_CONTROLLER,
	&GUID_DEVINTERFACE_USB_HUB,
	&GUID_DEVINTERFACE_USB_DEVICE,
	&GUID_DEVINTERFACE_HID
};

static const struct {
	const char *name;
	size_t offset;
} CAPS_FIELDS[] = {
	{ "Usage", offsetof(HIDP_CAPS, Usage) },
	{ "UsagePage", offsetof(HIDP_CAPS, UsagePage) },
	{ "InputReportByteLength", offsetof(HIDP_CAPS, InputReportByteLength) },
	{ "OutputReportByteLength", offsetof(HIDP_CAPS, OutputReportByteLength) },
	{ "FeatureReportByteLength", offsetof(HIDP_CAPS, FeatureReportByteLength) },
	{ "NumberLinkCollectionNodes", offsetof(HIDP_CAPS, NumberLinkCollectionNodes) },
	{ "NumberInputButtonCaps", offsetof(HIDP_CAPS, NumberInputButtonCaps) },
	{ "NumberInputValueCaps", offsetof(HIDP_CAPS, NumberInputValueCaps) },
	{ "NumberInputDataIndices", offsetof(HIDP_CAPS, NumberInputDataIndices) },
	{ "NumberOutputButtonCaps", offsetof(HIDP_CAPS, NumberOutputButtonCaps) },
	{ "NumberOutputValueCaps", offsetof(HIDP_CAPS, NumberOutputValueCaps) },
	{ "NumberOutputDataIndices", offsetof(HIDP_CAPS, NumberOutputDataIndices) },
	{ "NumberFeatureButtonCaps", offsetof(HIDP_CAPS, NumberFeatureButtonCaps) },
	{ "NumberFeatureValueCaps", offsetof(HIDP_CAPS, NumberFeatureValueCaps) },
	{ "NumberFeatureDataIndices", offsetof(HIDP_CAPS, NumberFeatureDataIndices) }
};

typedef struct {
	DWORD devInst, parent;
	int kind, ports, port, address, speed;
	char path[MAX_PATH], driver[MAX_PATH];
	UCHAR device[sizeof(USB_DEVICE_DESCRIPTOR)], configuration[MAX_BYTES], input[MAX_BYTES];
	int deviceLength, configurationLength, inputLength, stringCount;
	int stringIndex[MAX_STRINGS];
	char strings[MAX_STRINGS][128];
	HIDP_CAPS caps;
} Node;

typedef struct {
	int count;
	Node nodes[MAX_NODES];
} Tree;

typedef struct {
	int count;
	DWORD devInsts[MAX_NODES];
} DeviceList;

struct _HIDP_PREPARSED_DATA {
	HIDP_CAPS caps;
};

static __thread DWORD lastError;

static pthread_mutex_t handlesLock = PTHREAD_MUTEX_INITIALIZER;

/* the path that each open handle was opened on */
static char *openPaths[MAX_HANDLES];

static BOOL fail(DWORD error)
{
	lastError = error;
	return FALSE;
}

static int parseBytes(const char *text, UCHAR *bytes, int max)
{
	int count = 0;
	char *end;
	while (count < max) {
		unsigned long value = strtoul(text, &end, 16);
		if (end == text)
			break;
		bytes[count++] = (UCHAR) value;
		text = end;
	}
	return count;
}

static void setField(Node *node, const char *key, const char *value)
{
	size_t i;
	if (!strcmp(key, "parent"))
		node->parent = strtoul(value, NULL, 10);
	else if (!strcmp(key, "kind")) {
		for (node->kind = CONTROLLER; node->kind < NO_KIND && strcmp(KIND_NAMES[node->kind], value); ++node->kind)
			;
	} else if (!strcmp(key, "path"))
		snprintf(node->path, sizeof node->path, "%s", value);
	else if (!strcmp(key, "driver"))
		snprintf(node->driver, sizeof node->driver, "%s", value);
	else if (!strcmp(key, "ports"))
		node->ports = atoi(value);
	else if (!strcmp(key, "port"))
		node->port = atoi(value);
	else if (!strcmp(key, "address"))
		node->address = atoi(value);
	else if (!strcmp(key, "speed"))
		node->speed = atoi(value);
	else if (!strcmp(key, "device"))
		node->deviceLength = parseBytes(value, node->device, sizeof node->device);
	else if (!strcmp(key, "configuration"))
		node->configurationLength = parseBytes(value, node->configuration, sizeof node->configuration);
	else if (!strcmp(key, "input"))
		node->inputLength = parseBytes(value, node->input, sizeof node->input);
	else if (!strncmp(key, "string.", 7) && node->stringCount < MAX_STRINGS) {
		node->stringIndex[node->stringCount] = atoi(key + 7);
		snprintf(node->strings[node->stringCount++], sizeof node->strings[0], "%s", value);
	} else
		for (i = 0; i < sizeof CAPS_FIELDS / sizeof CAPS_FIELDS[0]; ++i)
			if (!strcmp(key, CAPS_FIELDS[i].name))
				*(USHORT *) ((char *) &node->caps + CAPS_FIELDS[i].offset) = (USHORT) strtoul(value, NULL, 0);
}

/* the tree as the file has it now; NULL only when memory runs out */
static Tree *loadTree(void)
{
	Tree *tree = calloc(1, sizeof *tree);
	const char *name = getenv("MF_USB_DEVICES");
	FILE *file = name != NULL ? fopen(name, "r") : NULL;
	Node *node = NULL;
	char line[4096];
	if (tree == NULL || file == NULL)
		return tree;
	while (fgets(line, sizeof line, file) != NULL) {
		char *start = line + strspn(line, " \t"), *end = start + strlen(start), *value;
		while (end > start && strchr(" \t\r\n", end[-1]) != NULL)
			*--end = '\0';
		if (*start == '[') {
			if (tree->count == MAX_NODES)
				break;
			node = &tree->nodes[tree->count++];
			node->devInst = strtoul(start + 1, NULL, 10);
			node->kind = NO_KIND;
		} else if (*start != '#' && node != NULL && (value = strchr(start, '=')) != NULL) {
			*value++ = '\0';
			setField(node, start, value);
		}
	}
	fclose(file);
	return tree;
}

static Node *findNode(Tree *tree, DWORD devInst)
{
	int i;
	for (i = 0; tree != NULL && i < tree->count; ++i)
		if (tree->nodes[i].devInst == devInst)
			return &tree->nodes[i];
	return NULL;
}

static Node *findPath(Tree *tree, const char *path)
{
	int i;
	for (i = 0; tree != NULL && i < tree->count; ++i)
		if (tree->nodes[i].path[0] != '\0' && !strcmp(tree->nodes[i].path, path))
			return &tree->nodes[i];
	return NULL;
}

static Node *findDeviceId(Tree *tree, const char *deviceId)
{
	unsigned int devInst;
	char rest;
	if (deviceId == NULL || sscanf(deviceId, "MF_USB\\%u%c", &devInst, &rest) != 1)
		return NULL;
	return findNode(tree, devInst);
}

/* the device or hub at a hub's port */
static Node *findPort(Tree *tree, const Node *hub, ULONG port)
{
	int i;
	for (i = 0; i < tree->count; ++i) {
		Node *node = &tree->nodes[i];
		if (node->parent == hub->devInst && node->port == (int) port && (node->kind == DEVICE || node->kind == HUB))
			return node;
	}
	return NULL;
}

static int kindOf(const GUID *interfaceClass)
{
	int kind;
	for (kind = CONTROLLER; kind < NO_KIND; ++kind)
		if (!memcmp(interfaceClass, KIND_CLASSES[kind], sizeof(GUID)))
			return kind;
	return NO_KIND;
}

/* The node that a handle was opened on, in the tree as it is now; NULL, with the error set, once
 * the handle is closed or the device is gone. The caller frees *tree. */
static Node *openedNode(HANDLE handle, Tree **tree)
{
	intptr_t slot = (intptr_t) handle - HANDLE_BASE;
	char path[MAX_PATH] = "";
	Node *node;
	*tree = NULL;
	pthread_mutex_lock(&handlesLock);
	if (slot >= 0 && slot < MAX_HANDLES && openPaths[slot] != NULL)
		snprintf(path, sizeof path, "%s", openPaths[slot]);
	pthread_mutex_unlock(&handlesLock);
	if (path[0] == '\0') {
		fail(ERROR_INVALID_HANDLE);
		return NULL;
	}
	*tree = loadTree();
	node = findPath(*tree, path);
	if (node == NULL)
		fail(ERROR_DEVICE_NOT_CONNECTED);
	return node;
}

DWORD WINAPI GetLastError(void)
{
	return lastError;
}

HDEVINFO WINAPI SetupDiGetClassDevsA(const GUID *ClassGuid, PCSTR Enumerator, HWND hwndParent, DWORD Flags)
{
	Tree *tree = loadTree();
	DeviceList *set = calloc(1, sizeof *set);
	int i, kind = kindOf(ClassGuid);
	if (tree == NULL || set == NULL) {
		free(tree);
		free(set);
		fail(ERROR_NOT_ENOUGH_MEMORY);
		return INVALID_HANDLE_VALUE;
	}
	for (i = 0; i < tree->count; ++i)
		if (tree->nodes[i].kind == kind)
			set->devInsts[set->count++] = tree->nodes[i].devInst;
	free(tree);
	return set;
}

BOOL WINAPI SetupDiEnumDeviceInfo(HDEVINFO DeviceInfoSet, DWORD MemberIndex, PSP_DEVINFO_DATA DeviceInfoData)
{
	const DeviceList *set = DeviceInfoSet;
	if (MemberIndex >= (DWORD) set->count)
		return fail(ERROR_NO_MORE_ITEMS);
	DeviceInfoData->DevInst = set->devInsts[MemberIndex];
	return TRUE;
}

BOOL WINAPI SetupDiDestroyDeviceInfoList(HDEVINFO DeviceInfoSet)
{
	free(DeviceInfoSet);
	return TRUE;
}

CONFIGRET WINAPI CM_Get_Child(PDEVINST pdnDevInst, DEVINST dnDevInst, ULONG ulFlags)
{
	Tree *tree = loadTree();
	CONFIGRET result = findNode(tree, dnDevInst) != NULL ? CR_NO_SUCH_DEVNODE : CR_INVALID_DEVNODE;
	int i;
	for (i = 0; result == CR_NO_SUCH_DEVNODE && i < tree->count; ++i)
		if (tree->nodes[i].parent == dnDevInst) {
			*pdnDevInst = tree->nodes[i].devInst;
			result = CR_SUCCESS;
		}
	free(tree);
	return result;
}

CONFIGRET WINAPI CM_Get_Sibling(PDEVINST pdnDevInst, DEVINST dnDevInst, ULONG ulFlags)
{
	Tree *tree = loadTree();
	Node *node = findNode(tree, dnDevInst);
	CONFIGRET result = node != NULL ? CR_NO_SUCH_DEVNODE : CR_INVALID_DEVNODE;
	int i;
	/* the next node in the file with the same parent */
	for (i = node != NULL ? (int) (node - tree->nodes) + 1 : 0; result == CR_NO_SUCH_DEVNODE && i < tree->count; ++i)
		if (tree->nodes[i].parent == node->parent) {
			*pdnDevInst = tree->nodes[i].devInst;
			result = CR_SUCCESS;
		}
	free(tree);
	return result;
}

CONFIGRET WINAPI CM_Get_Device_IDA(DEVINST dnDevInst, PCHAR Buffer, ULONG BufferLen, ULONG ulFlags)
{
	Tree *tree = loadTree();
	CONFIGRET result = CR_INVALID_DEVNODE;
	if (findNode(tree, dnDevInst) != NULL)
		result = snprintf(Buffer, BufferLen, "MF_USB\\%u", dnDevInst) < (int) BufferLen ? CR_SUCCESS : CR_BUFFER_SMALL;
	free(tree);
	return result;
}

/* the length of the node's interface list in that class: its path and the empty string ending the list */
static ULONG interfaceListLength(const Node *node, const GUID *interfaceClass)
{
	if (node->kind != kindOf(interfaceClass) || node->path[0] == '\0')
		return 1;
	return strlen(node->path) + 2;
}

CONFIGRET WINAPI CM_Get_Device_Interface_List_SizeA(PULONG pulLen, LPGUID InterfaceClassGuid, DEVINSTID_A pDeviceID,
		ULONG ulFlags)
{
	Tree *tree = loadTree();
	Node *node = findDeviceId(tree, pDeviceID);
	CONFIGRET result = CR_INVALID_DEVNODE;
	if (node != NULL) {
		*pulLen = interfaceListLength(node, InterfaceClassGuid);
		result = CR_SUCCESS;
	}
	free(tree);
	return result;
}

CONFIGRET WINAPI CM_Get_Device_Interface_ListA(LPGUID InterfaceClassGuid, DEVINSTID_A pDeviceID, PCHAR Buffer,
		ULONG BufferLen, ULONG ulFlags)
{
	Tree *tree = loadTree();
	Node *node = findDeviceId(tree, pDeviceID);
	CONFIGRET result = CR_INVALID_DEVNODE;
	if (node != NULL && BufferLen < interfaceListLength(node, InterfaceClassGuid))
		result = CR_BUFFER_SMALL;
	else if (node != NULL) {
		ULONG length = interfaceListLength(node, InterfaceClassGuid);
		memset(Buffer, 0, length);
		if (length > 1)
			memcpy(Buffer, node->path, length - 2);
		result = CR_SUCCESS;
	}
	free(tree);
	return result;
}

CONFIGRET WINAPI CM_Get_DevNode_Registry_PropertyA(DEVINST dnDevInst, ULONG ulProperty, PULONG pulRegDataType,
		PVOID Buffer, PULONG pulLength, ULONG ulFlags)
{
	Tree *tree = loadTree();
	Node *node = findNode(tree, dnDevInst);
	CONFIGRET result = CR_INVALID_DEVNODE;
	if (node != NULL && (ulProperty != CM_DRP_DRIVER || node->driver[0] == '\0'))
		result = CR_NO_SUCH_VALUE;
	else if (node != NULL) {
		ULONG length = strlen(node->driver) + 1;
		result = *pulLength < length ? CR_BUFFER_SMALL : CR_SUCCESS;
		if (result == CR_SUCCESS)
			memcpy(Buffer, node->driver, length);
		*pulLength = length;
	}
	free(tree);
	return result;
}

HANDLE WINAPI CreateFileA(LPCSTR lpFileName, DWORD dwDesiredAccess, DWORD dwShareMode,
		LPSECURITY_ATTRIBUTES lpSecurityAttributes, DWORD dwCreationDisposition, DWORD dwFlagsAndAttributes,
		HANDLE hTemplateFile)
{
	Tree *tree = loadTree();
	int slot, found = findPath(tree, lpFileName) != NULL;
	free(tree);
	if (!found) {
		fail(ERROR_FILE_NOT_FOUND);
		return INVALID_HANDLE_VALUE;
	}
	pthread_mutex_lock(&handlesLock);
	for (slot = 0; slot < MAX_HANDLES && openPaths[slot] != NULL; ++slot)
		;
	if (slot < MAX_HANDLES)
		openPaths[slot] = strdup(lpFileName);
	pthread_mutex_unlock(&handlesLock);
	if (slot == MAX_HANDLES || openPaths[slot] == NULL) {
		fail(ERROR_NOT_ENOUGH_MEMORY);
		return INVALID_HANDLE_VALUE;
	}
	return (HANDLE) (intptr_t) (HANDLE_BASE + slot);
}

BOOL WINAPI CloseHandle(HANDLE hObject)
{
	intptr_t slot = (intptr_t) hObject - HANDLE_BASE;
	BOOL closed = FALSE;
	pthread_mutex_lock(&handlesLock);
	if (slot >= 0 && slot < MAX_HANDLES && openPaths[slot] != NULL) {
		free(openPaths[slot]);
		openPaths[slot] = NULL;
		closed = TRUE;
	}
	pthread_mutex_unlock(&handlesLock);
	return closed || fail(ERROR_INVALID_HANDLE);
}

/* the bytes of the node's input= line, as many as fit */
BOOL WINAPI ReadFile(HANDLE hFile, LPVOID lpBuffer, DWORD nNumberOfBytesToRead, LPDWORD lpNumberOfBytesRead,
		LPOVERLAPPED lpOverlapped)
{
	Tree *tree;
	Node *node = openedNode(hFile, &tree);
	if (node != NULL) {
		*lpNumberOfBytesRead = (DWORD) node->inputLength < nNumberOfBytesToRead ? (DWORD) node->inputLength
				: nNumberOfBytesToRead;
		memcpy(lpBuffer, node->input, *lpNumberOfBytesRead);
	}
	free(tree);
	return node != NULL;
}

static BOOL getNodeInformation(const Node *hub, PUSB_NODE_INFORMATION information, DWORD size, LPDWORD returned)
{
	if (size < sizeof *information)
		return fail(ERROR_INSUFFICIENT_BUFFER);
	memset(information, 0, sizeof *information);
	information->NodeType = UsbHub;
	information->u.HubInformation.HubDescriptor.bNumberOfPorts = (UCHAR) hub->ports;
	*returned = sizeof *information;
	return TRUE;
}

static BOOL getConnectionInformation(const Node *device, ULONG port, PUSB_NODE_CONNECTION_INFORMATION_EX information,
		DWORD size, LPDWORD returned)
{
	if (size < sizeof *information)
		return fail(ERROR_INSUFFICIENT_BUFFER);
	memset(information, 0, sizeof *information);
	information->ConnectionIndex = port;
	information->ConnectionStatus = device != NULL ? DeviceConnected : NoDeviceConnected;
	if (device != NULL) {
		memcpy(&information->DeviceDescriptor, device->device, device->deviceLength);
		information->CurrentConfigurationValue = device->configurationLength > 5 ? device->configuration[5] : 0;
		information->Speed = (UCHAR) device->speed;
		information->DeviceIsHub = device->kind == HUB;
		information->DeviceAddress = (USHORT) device->address;
	}
	*returned = sizeof *information;
	return TRUE;
}

/* Like the hub driver: when the name does not fit, only ActualLength tells the size it needs. */
static BOOL getDriverKeyName(const Node *device, ULONG port, PUSB_NODE_CONNECTION_DRIVERKEY_NAME name, DWORD size,
		LPDWORD returned)
{
	DWORD length, i;
	WCHAR *chars = (WCHAR *) ((char *) name + offsetof(USB_NODE_CONNECTION_DRIVERKEY_NAME, DriverKeyName));
	if (device == NULL)
		return fail(ERROR_INVALID_PARAMETER);
	if (size < sizeof *name)
		return fail(ERROR_INSUFFICIENT_BUFFER);
	length = offsetof(USB_NODE_CONNECTION_DRIVERKEY_NAME, DriverKeyName) + (strlen(device->driver) + 1) * sizeof(WCHAR);
	name->ConnectionIndex = port;
	name->ActualLength = length;
	*returned = sizeof *name;
	if (size >= length) {
		for (i = 0; i <= strlen(device->driver); ++i)
			chars[i] = (UCHAR) device->driver[i];
		*returned = length;
	}
	return TRUE;
}

/* a string descriptor: index 0 lists the one language, English (0x0409), that the file's strings are in */
static int getString(const Node *device, int index, UCHAR *descriptor)
{
	int i, length;
	if (index == 0) {
		memcpy(descriptor, "\x04\x03\x09\x04", 4);
		return 4;
	}
	for (i = 0; i < device->stringCount; ++i)
		if (device->stringIndex[i] == index) {
			for (length = 0; device->strings[i][length] != '\0' && length < 126; ++length) {
				descriptor[2 + 2 * length] = (UCHAR) device->strings[i][length];
				descriptor[3 + 2 * length] = 0;
			}
			descriptor[0] = (UCHAR) (2 + 2 * length);
			descriptor[1] = USB_STRING_DESCRIPTOR_TYPE;
			return descriptor[0];
		}
	return 0;
}

static BOOL getDescriptor(const Node *device, PUSB_DESCRIPTOR_REQUEST request, DWORD size, LPDWORD returned)
{
	UCHAR descriptor[MAX_BYTES];
	int type = request->SetupPacket.wValue >> 8, index = request->SetupPacket.wValue & 0xFF, length = 0;
	if (device == NULL)
		return fail(ERROR_GEN_FAILURE);
	if (type == USB_DEVICE_DESCRIPTOR_TYPE)
		memcpy(descriptor, device->device, length = device->deviceLength);
	else if (type == USB_CONFIGURATION_DESCRIPTOR_TYPE && index == 0)
		memcpy(descriptor, device->configuration, length = device->configurationLength);
	else if (type == USB_STRING_DESCRIPTOR_TYPE)
		length = getString(device, index, descriptor);
	if (length == 0)
		return fail(ERROR_GEN_FAILURE);
	if (length > request->SetupPacket.wLength)
		length = request->SetupPacket.wLength;
	if ((DWORD) length > size - sizeof *request)
		length = size - sizeof *request;
	memcpy(request->Data, descriptor, length);
	*returned = sizeof *request + length;
	return TRUE;
}

/* the hub driver's requests; the handle must be a hub's */
BOOL WINAPI DeviceIoControl(HANDLE hDevice, DWORD dwIoControlCode, LPVOID lpInBuffer, DWORD nInBufferSize,
		LPVOID lpOutBuffer, DWORD nOutBufferSize, LPDWORD lpBytesReturned, LPOVERLAPPED lpOverlapped)
{
	Tree *tree;
	Node *hub = openedNode(hDevice, &tree), *device;
	ULONG port = nInBufferSize >= sizeof(ULONG) ? *(ULONG *) lpInBuffer : 0;
	BOOL result = FALSE;
	*lpBytesReturned = 0;
	if (hub == NULL) {
		free(tree);
		return FALSE;
	}
	if (hub->kind != HUB)
		fail(ERROR_INVALID_FUNCTION);
	else if (dwIoControlCode == IOCTL_USB_GET_NODE_INFORMATION)
		result = getNodeInformation(hub, lpOutBuffer, nOutBufferSize, lpBytesReturned);
	else if (port < 1 || port > (ULONG) hub->ports || nOutBufferSize < nInBufferSize)
		fail(ERROR_INVALID_PARAMETER);
	else {
		device = findPort(tree, hub, port);
		memmove(lpOutBuffer, lpInBuffer, nInBufferSize);
		if (dwIoControlCode == IOCTL_USB_GET_NODE_CONNECTION_INFORMATION_EX)
			result = getConnectionInformation(device, port, lpOutBuffer, nOutBufferSize, lpBytesReturned);
		else if (dwIoControlCode == IOCTL_USB_GET_NODE_CONNECTION_DRIVERKEY_NAME)
			result = getDriverKeyName(device, port, lpOutBuffer, nOutBufferSize, lpBytesReturned);
		else if (dwIoControlCode == IOCTL_USB_GET_DESCRIPTOR_FROM_NODE_CONNECTION && nInBufferSize >= sizeof(USB_DESCRIPTOR_REQUEST))
			result = getDescriptor(device, lpOutBuffer, nOutBufferSize, lpBytesReturned);
		else
			fail(ERROR_INVALID_FUNCTION);
	}
	free(tree);
	return result;
}

/* the HIDP_CAPS fields of a hid node */
BOOLEAN NTAPI HidD_GetPreparsedData(HANDLE HidDeviceObject, PHIDP_PREPARSED_DATA *PreparsedData)
{
	Tree *tree;
	Node *node = openedNode(HidDeviceObject, &tree);
	BOOLEAN result = FALSE;
	if (node != NULL && node->kind != HID)
		fail(ERROR_INVALID_FUNCTION);
	else if (node != NULL && (*PreparsedData = malloc(sizeof **PreparsedData)) == NULL)
		fail(ERROR_NOT_ENOUGH_MEMORY);
	else if (node != NULL) {
		(*PreparsedData)->caps = node->caps;
		result = TRUE;
	}
	free(tree);
	return result;
}

NTSTATUS NTAPI HidP_GetCaps(PHIDP_PREPARSED_DATA PreparsedData, PHIDP_CAPS Capabilities)
{
	*Capabilities = PreparsedData->caps;
	return HIDP_STATUS_SUCCESS;
}

BOOLEAN NTAPI HidD_FreePreparsedData(PHIDP_PREPARSED_DATA PreparsedData)
{
	free(PreparsedData);
	return TRUE;
}
