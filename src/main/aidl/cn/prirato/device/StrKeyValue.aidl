package cn.prirato.device;

parcelable StrKeyValue;
