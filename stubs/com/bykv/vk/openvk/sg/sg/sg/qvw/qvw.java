package com.bykv.vk.openvk.sg.sg.sg.qvw;

/** Stand-in for an ad SDK's obfuscated view-model type (not part of this build); only the type is used. */
public class qvw {
}
