/*
 * Defines three mode values: a list, a private chat and a group chat.
 */
package com.elrirex.mes.ui.screens

enum class ChatViewMode { List, PrivateChat, GroupChat }
