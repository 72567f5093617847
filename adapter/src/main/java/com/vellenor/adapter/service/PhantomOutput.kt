/*
 * Empty open base class that every output type here extends.
 */
package com.vellenor.adapter.service

open class PhantomOutput
