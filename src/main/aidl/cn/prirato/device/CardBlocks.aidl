package cn.prirato.device;

parcelable CardBlocks;
