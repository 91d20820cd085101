/*
 * Stand-in for the Windows SDK's initguid.h: the stand-in's DEFINE_GUID (windows.h) always
 * defines the GUID, so nothing is left to switch on here.
 */
