package com.example.howtospell.main

/**
 * 输入来源
 *
 * - TYPED：键盘输入
 * - SPEECH_ZH：中文语音输入
 * - SPEECH_FOREIGN：外语语音输入
 */
enum class InputSource { TYPED, SPEECH_ZH, SPEECH_FOREIGN }
