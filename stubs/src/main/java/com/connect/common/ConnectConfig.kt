// Stand-in for the host wallet-connect SDK's ConnectConfig: the type bound of IConnectAdapter.connect.
package com.connect.common

interface ConnectConfig
